/*
 * Maps one server error entry from the JSON keys errorCode, errorMessage and exception.
 */
package tv.fenlebex.library.managers.rest.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiError implements Serializable {

    @SerializedName("errorCode")
    private int code;
    @SerializedName("errorMessage")
    private String message;
    @SerializedName("exception")
    private String exception;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // Absent values return the text "null" rather than null, and RestApiException.toString
        // prints that text as is.
        return message != null ? message : "null";
    }

    public String getException() {
        return exception != null ? exception : "null";
    }
}
