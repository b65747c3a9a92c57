package app.addon.ui

/**
 * One source of a collection folder: an add-on catalogue ([CatalogKey]) or a tracking-service
 * list ([TraktList]).
 */
sealed interface TraktListSpec
