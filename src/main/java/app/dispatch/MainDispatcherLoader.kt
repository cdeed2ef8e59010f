package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatcherLoader {

    /**
     * Computed once, when the object is first used. It is null when the handler could not be
     * created.
     */
    val dispatcher: MainDispatcherBase? = loadMainDispatcher()

    /**
     * Creates the dispatcher for the main looper, or null if its handler cannot be created.
     */
    private fun loadMainDispatcher(): MainDispatcherBase? {
        // Any failure, reflection errors included, yields null instead of failing class
        // initialization.
        return try {
            val mainLooper = Looper.getMainLooper()
            HandlerContext(createHandler(mainLooper, true))
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Creates a handler for [looper]. When [async] is set, an asynchronous handler is created through
     * `Handler.createAsync` on API 28+ or the hidden async constructor before that.
     */
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) {
            return Handler(looper)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Reflection errors here are not caught locally, so they reach the caller.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        }

        // Only a missing constructor falls back to a plain handler. Other reflection errors
        // propagate.
        return try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            ).newInstance(looper, null, true)
        } catch (ignored: NoSuchMethodException) {
            // No async constructor available: fall back to a plain handler.
            Handler(looper)
        }
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
