package tv.fenlebex.library.managers.statistics.api;

/**
 * The usage statistics service (StatisticsManager); it works from events only.
 */
public interface StatisticsService {
}
