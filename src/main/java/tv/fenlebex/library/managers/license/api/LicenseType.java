package tv.fenlebex.library.managers.license.api;

/**
 * Features the middleware licenses per user (keys of access/features).
 */
public enum LicenseType {
    VOD,
    EPG,
    EPGPVR,
    INSTANTPVR,
    TIMESHIFTING,
    RECORDSERIES,
    RECORDINGS_ADOPTION,
    ADOPT_EPISODE,
    RECOMMENDLIVETV,
    TARGETADVERT,
    USERSTATISTICS
}
