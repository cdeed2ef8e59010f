package app.error;

import w8.a_2;
import w8.c_2;

/**
 * <pre>
 *   error Dto
 * </pre>
 */

public class ErrorResponse {

    @a_2
    @c_2("responseCode") private Integer responseCode;
    @a_2 @c_2("code") private String code;
    @a_2 @c_2("cause") private String cause;
    @a_2 @c_2("message") private String message;

    /**
     * Only code and message are exposed; responseCode and cause have no getters in this class.
     */
    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
