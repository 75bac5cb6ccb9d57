package tv.fenlebex.library.managers.vod.mapper;

/**
 * One-way conversion from a parsed model S to a DTO P.
 */
public interface Mapper<S, P> {

    /**
     * Map domain object to presentation object
     *
     * @param source domain object
     * @return the presentation object for domain source object
     */
    P map(S source);

}
