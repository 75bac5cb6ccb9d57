/*
 * Declares the REST operations on the middleware. Raw calls for GET, POST, PUT and DELETE return
 * RestResponse2, and the generic calls return a RestResponse holding parsed data of the given
 * class. Every request method can throw RestApiException. Version and user agent strings are
 * exposed alongside the calls.
 */
package tv.fenlebex.library.managers.rest.api;

import tv.fenlebex.library.components.api.DefaultNextListInterface;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;

/**
 * REST calls to the middleware, signed with the logged-in user's OAuth1 consumer.
 */
public interface RestApi {

    RestResponse2 get6(String url) throws RestApiException;

    RestResponse2 fetchUrl(String url) throws RestApiException;

    /**
     * get4 signs with the Consumer passed in, while getForUser picks the user by id, and get5
     * takes neither.
     */
    RestResponse2 get4(String url, RequestParams params, Consumer consumer) throws RestApiException;

    RestResponse2 getForUser(String url, RequestParams params, long userId) throws RestApiException;

    RestResponse2 get5(String url, RequestParams params) throws RestApiException;

    RestResponse2 post2(String url, RequestParams params) throws RestApiException;

    RestResponse2 delete3(String url) throws RestApiException;

    RestResponse2 delete2(String url, RequestParams params) throws RestApiException;

    RestResponse2 put2(String url, RequestParams params) throws RestApiException;

    void resetClient();

    <T> RestResponse<T> getObject(Class classname, String url, RequestParams params) throws RestApiException;

    <T> RestResponse<T> getMappedObject(Class classname, String url, RequestParams params) throws RestApiException;

    <T> RestResponse<T> getAllPages(DefaultNextListInterface list, Class classname, String url, RequestParams params, boolean follow) throws RestApiException;

    <T> RestResponse<T> getList(Class classname, String url, RequestParams params) throws RestApiException;

    String getApiVersion();

    String getUserAgent();
}
