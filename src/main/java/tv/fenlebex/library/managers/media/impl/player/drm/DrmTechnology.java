package tv.fenlebex.library.managers.media.impl.player.drm;

/**
 * DRM technology of a grant request; the name is sent as drm_technology.
 */
public enum DrmTechnology {
    VMX_OTT,
    VMX_IPTV
}
