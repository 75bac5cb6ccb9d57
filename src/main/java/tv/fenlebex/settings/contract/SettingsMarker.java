/*
 * Declares an empty interface with no methods that types can implement as a tag.
 */
package tv.fenlebex.settings.contract;

public interface SettingsMarker {
}
