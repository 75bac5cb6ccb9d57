package tv.fenlebex.library.managers.rest.api;

import tv.fenlebex.library.messages.Logger;

/**
 * Receives the result of background work on the main thread. A callback that does not handle
 * failures leaves them logged.
 */
public abstract class RestCallback<T> {

    public abstract void onSuccess(T result);

    public void onFailure(Throwable error) {
        Logger.error("RestCallback", "Unhandled failure", error);
    }
}
