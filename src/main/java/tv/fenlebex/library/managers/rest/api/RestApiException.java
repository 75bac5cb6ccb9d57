/*
 * Carries a failed REST call's cause and HTTP status, plus a request and error list read from a
 * server error body. The getMessage and toString methods build their text from these fields,
 * preferring the server errors over the cause.
 */
package tv.fenlebex.library.managers.rest.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.rest.api.model.ApiError;

/**
 * Wraps a failed REST call together with the errors reported by the server.
 */
public class RestApiException extends Exception implements Serializable {
    private int statusCode;

    @SerializedName("request")
    private String request;
    @SerializedName("errors")
    private List<ApiError> errors;

    public RestApiException(Throwable throwable) {
        // Status -1 marks that no HTTP status was given.
        this(throwable, -1);
    }

    public RestApiException(Throwable throwable, int statusCode) {
        super(throwable);
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        String message = "";
        // Example: request "/a" with one error of code 404, message "Not found" and no exception
        // gives "RestApiException for request /a. 404 Not found( null)". Any further errors are
        // appended directly.
        if (request != null && errors != null && !errors.isEmpty()) {
            message = "RestApiException for request " + request + ". ";
            for (ApiError error : errors) {
                message += error.getCode() + " " + error.getMessage() + "( " + error.getException() + ")";
            }
        } else if (getCause() != null) {
            message = getCause().getMessage();
        }
        return message;
    }

    @Override
    public String getMessage() {
        return toString();
    }

    public List<ApiError> getErrors() {
        return errors;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
