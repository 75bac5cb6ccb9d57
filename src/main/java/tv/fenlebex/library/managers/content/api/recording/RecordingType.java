/*
 * Four recording kinds; declaration order fixes their ordinals and values() order.
 */
package tv.fenlebex.library.managers.content.api.recording;

public enum RecordingType {
    PROGRAM, INSTANT, TIMESHIFT, SERIES
}
