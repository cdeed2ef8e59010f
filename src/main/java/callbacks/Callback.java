package callbacks;

/**
 * Receives the result of an asynchronous operation, in the context it names.
 *
 * @param <T> the type of the result
 */
public interface Callback<T> {

    void onResult(Object result);

    CallbackContext getContext();
}
