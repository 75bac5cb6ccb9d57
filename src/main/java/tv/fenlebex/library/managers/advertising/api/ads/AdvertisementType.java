package tv.fenlebex.library.managers.advertising.api.ads;

/**
 * VIDEO blocks are filled with ads up to their capacity; a VIDEO_FIXED block plays one fixed ad.
 */
public enum AdvertisementType {
    VIDEO,
    VIDEO_FIXED
}
