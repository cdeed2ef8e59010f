/*
 * Holds an error reply parsed by Gson under the SerializedName keys; code and message have
 * getters, while responseCode and cause are filled but have no getters.
 */
package app.error;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <pre>
 *   error Dto
 * </pre>
 */

public class ErrorResponse {

    @Expose
    @SerializedName("responseCode") private Integer responseCode;
    @Expose @SerializedName("code") private String code;
    @Expose @SerializedName("cause") private String cause;
    @Expose @SerializedName("message") private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
