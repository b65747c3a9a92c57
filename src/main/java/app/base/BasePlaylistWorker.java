/*
 * Abstract base that adds no members of its own to AppHelpers.
 */
package app.base;

import app.kotlin.AppHelpers;

public abstract class BasePlaylistWorker extends AppHelpers {
}
