package tv.fenlebex.library.managers.apps.impl;

/**
 * The app to start has no launch intent (not installed, or not launchable).
 */
public class ApplicationPackageNotFoundException extends Exception {
}
