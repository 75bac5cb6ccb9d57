/*
 * Supplies the fling information for a piece of content through one getter.
 */
package tv.fenlebex.fling;

public interface FlingContentProvider {

    FlingInfo getFlingContentInfo();
}
