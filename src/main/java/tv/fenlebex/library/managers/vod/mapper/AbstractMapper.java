package tv.fenlebex.library.managers.vod.mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds list mapping to any Mapper. Output order follows the input, and a null element is passed to
 * map unchanged.
 */
public abstract class AbstractMapper<S, P> implements Mapper<S, P> {

    /**
     * Map list of source objects to list of presentational objects
     *
     * @param source source list
     * @return presentation list, empty if source is null
     */
    public List<P> mapAll(List<S> source) {
        // A fresh list on every call, so callers may modify the result.
        if (source == null) return new ArrayList<>();

        List<P> result = new ArrayList<>();

        for (S item : source) {
            result.add(map(item));
        }
        return result;
    }

}
