package tv.fenlebex.library.async;

/**
 * A unit of work run off the main thread by BackgroundTask.
 */
public interface Task<T> {

    T run() throws Exception;
}
