package tv.fenlebex.feature.epg.model.mapping

/**
 * Converts between a library object (L) and the EPG feature's model object (M), both ways.
 */
abstract class LibraryMapper<L, M> {
    abstract fun fromLibraryObject(libraryObject: L): M

    abstract fun toLibraryObject(obj: M): L
}
