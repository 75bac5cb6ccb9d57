/*
 * Fields a search can match on; CachedSearchResults keeps a list of them.
 */
package tv.fenlebex.library.managers.content.model;

public enum SearchCriteria {
    CAST, DESCRIPTION, GENRE, NAME
}
