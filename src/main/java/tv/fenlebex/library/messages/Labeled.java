/*
 * Exposes a display label and whether the object should be shown.
 */
package tv.fenlebex.library.messages;

public interface Labeled {

    public boolean isVisible();

    public String getLabel();

}
