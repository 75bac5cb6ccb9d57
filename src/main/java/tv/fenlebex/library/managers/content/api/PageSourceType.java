/*
 * Four constants naming the kind of source a page has.
 */
package tv.fenlebex.library.managers.content.api;

public enum PageSourceType {
    MOVIE, PROGRAM, CHANNEL, RECORDING
}
