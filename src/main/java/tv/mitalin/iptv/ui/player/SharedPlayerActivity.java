/*
 * A distinct final activity class that inherits all of PlayerActivity's behaviour unchanged.
 */
package tv.mitalin.iptv.ui.player;

public final class SharedPlayerActivity extends PlayerActivity {
}
