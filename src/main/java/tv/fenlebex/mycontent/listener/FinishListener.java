/*
 * Single-method callback signalling that some work has finished.
 */
package tv.fenlebex.mycontent.listener;

public interface FinishListener {
    void onFinished();
}
