/*
 * Two PIN kinds, parental and system, with no further data.
 */
package tv.fenlebex.library.managers.user.api;

public enum PinType {
    PARENTAL, SYSTEM
}
