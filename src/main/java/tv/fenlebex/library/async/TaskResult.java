package tv.fenlebex.library.async;

/**
 * The outcome of a Task: its result, or the exception it threw.
 */
public class TaskResult<T> {

    private T result;

    private Exception error;

    public TaskResult(T result) {
        this.result = result;
    }

    public TaskResult(Exception error) {
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
