package tv.fenlebex.library.managers.rest.api;

/**
 * A parsed REST answer with the max-age (seconds) the server allowed for caching it.
 */
public class RestResponse<T> {

    private final T data;

    private final int maxAge;

    private final boolean cached;

    public RestResponse(T data, int maxAge, boolean cached) {
        this.data = data;
        this.maxAge = maxAge;
        this.cached = cached;
    }

    public T getData() {
        return data;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public boolean isCached() {
        return cached;
    }
}
