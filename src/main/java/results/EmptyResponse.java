package results;

/**
 * The result of an operation that succeeds without returning data.
 */
public final class EmptyResponse {

    public static final EmptyResponse INSTANCE = new EmptyResponse();

    private EmptyResponse() {
    }
}
