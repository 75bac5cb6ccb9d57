package tv.fenlebex.library.components.api.dto;

/**
 * An image that a cached list refers to (listed by getImages()).
 */
public class Image {
}
