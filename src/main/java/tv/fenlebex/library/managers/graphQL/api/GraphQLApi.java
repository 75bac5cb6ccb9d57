package tv.fenlebex.library.managers.graphQL.api;

import tv.fenlebex.library.managers.graphQL.api.exception.GraphQLException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Client for the middleware GraphQL endpoint. After the logged-in user changes, call
 * resetClient(), since a built client keeps signing with the credentials it was built with.
 */
public interface GraphQLApi {
    /**
     * Drops the cached HTTP client, so the next query builds a new one.
     */
    void resetClient();

    /**
     * Posts the given query to the middleware and parses the JSON response into the given type.
     *
     * @param query the GraphQL query to send
     * @param type  the class of the expected result
     * @throws NoUserLoggedInException user is not logged in to api
     * @throws GraphQLException        on an I/O error, a missing response body or a response code
     *                                 outside 2xx; the message holds the server response.
     */
    <T> T query(String query, Class type) throws NoUserLoggedInException, GraphQLException;
}
