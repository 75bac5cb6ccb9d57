/*
 * Abstraction that hands callers a shared ThreadPoolExecutor for background work.
 */
package tv.fenlebex.library.managers.executor.api;

import java.util.concurrent.ThreadPoolExecutor;

public interface ExecutorProvider {

    ThreadPoolExecutor getExecutor();
}
