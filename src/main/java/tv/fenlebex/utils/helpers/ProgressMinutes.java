/*
 * Holds elapsed and total minute counts as public mutable fields, produced by
 * ContentActions.getProgressMinutes.
 */
package tv.fenlebex.utils.helpers;

public class ProgressMinutes {
    public int elapsedMinutes;
    public int totalMinutes;

    public ProgressMinutes(int elapsedMinutes, int totalMinutes) {
        this.elapsedMinutes = elapsedMinutes;
        this.totalMinutes = totalMinutes;
    }


}
