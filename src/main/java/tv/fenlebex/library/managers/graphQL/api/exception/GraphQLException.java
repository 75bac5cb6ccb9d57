/*
 * Checked exception for failed GraphQL calls, holding an optional message and an HTTP status code,
 * which is -1 when built from a cause alone and 0 when built from a message alone.
 */
package tv.fenlebex.library.managers.graphQL.api.exception;

public class GraphQLException extends Exception {
    private  String message;
    private  int code;

    public GraphQLException(Throwable cause) {
        this(cause, -1);
    }

    public GraphQLException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public GraphQLException(String message, int code) {
        this.message = message;
        this.code = code;
    }
    public GraphQLException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
