/*
 * Quality level of a MediaItem, decoded from its quality field; NOT_AVAILABLE is a value of its
 * own.
 */
package tv.fenlebex.library.managers.vod.model;

public enum VideoQuality {    // video quality
    SD, HD, UHD, NOT_AVAILABLE,
    ;
}
