package tv.fenlebex.library.managers.content.model;

import java.io.Serializable;
import java.util.List;

/**
 * The last search of a profile: its query, the criteria it used (null for all) and its hits.
 */
public class CachedSearchResults implements Serializable {

    private final String query;

    private final List<SearchCriteria> criteria;

    private final List<ContentItem> results;

    public CachedSearchResults(String query, List<SearchCriteria> criteria, List<ContentItem> results) {
        this.query = query;
        this.criteria = criteria;
        this.results = results;
    }

    public String getQuery() {
        return query;
    }

    public List<SearchCriteria> getCriteria() {
        return criteria;
    }

    public List<ContentItem> getResults() {
        return results;
    }
}
