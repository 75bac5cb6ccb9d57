package tv.fenlebex.widgets;

/**
 * Promotion banners come in two sizes: a wide banner takes half a line, a narrow one a quarter.
 */
public class PromotionView {

    public enum Size {
        WIDE, NARROW
    }
}
