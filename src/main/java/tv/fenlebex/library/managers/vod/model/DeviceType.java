/*
 * Fixed set of device classes, STB, MOBILE, TABLET and PC_WEB, as enum constants.
 */
package tv.fenlebex.library.managers.vod.model;

public enum DeviceType {
    STB,    // set-top box
    MOBILE,
    TABLET,
    PC_WEB,
    ;
}
