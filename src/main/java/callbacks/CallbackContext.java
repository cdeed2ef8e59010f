package callbacks;

/**
 * Where a Callback's result is delivered.
 */
public interface CallbackContext {

    void execute(Runnable runnable);
}
