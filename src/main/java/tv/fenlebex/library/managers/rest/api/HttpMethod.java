/*
 * Request kinds: the four HTTP verbs plus IMAGE.
 */
package tv.fenlebex.library.managers.rest.api;

public enum HttpMethod {
    GET, PUT, POST, DELETE, IMAGE
}
