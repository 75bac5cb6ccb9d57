/*
 * Two constants, male and female, with no fields or methods.
 */
package tv.fenlebex.library.managers.user.api;

public enum Gender {
    MALE, FEMALE
}
