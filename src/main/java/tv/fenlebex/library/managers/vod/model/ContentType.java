/*
 * Kinds of content a ContentDetail can be, decoded by Gson from the JSON type field by constant
 * name.
 */
package tv.fenlebex.library.managers.vod.model;

public enum ContentType {

    VIDEO,
    VIDEO_COLLECTION,
}
