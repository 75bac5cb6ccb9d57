/*
 * Two user kinds: the main user and a sub-user.
 */
package tv.fenlebex.library.managers.user.api;

public enum UserType {
    MAIN_USER, SUB_USER
}
