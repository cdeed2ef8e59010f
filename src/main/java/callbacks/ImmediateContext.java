package callbacks;

/**
 * Delivers a result on the thread that produced it, right away.
 */
public final class ImmediateContext implements CallbackContext {

    public static final ImmediateContext INSTANCE = new ImmediateContext();

    private ImmediateContext() {
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
