/*
 * Builds Handlers for a Looper, optionally asynchronous so their messages are not held back by
 * sync barriers. The companion also eagerly builds one scheduler on the main looper when it is
 * first loaded.
 */
package app.scheduling

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

abstract class HandlerFactory {
    companion object {
        fun createHandler(looper: Looper, async: Boolean): Handler {
            if (!async) {
                return Handler(looper)
            }

            // Handler.createAsync exists from API 28; older releases only offer the hidden async constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // createAsync is static, so the reflective call takes null as its receiver.
                return Handler::class.java
                    .getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }

            val declaredConstructor: Constructor<Handler>
            try {
                declaredConstructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType,
                )
            } catch (e: NoSuchMethodException) {
                // Without the hidden constructor this silently degrades to an ordinary synchronous
                // handler.
                return Handler(looper)
            }
            // The null is the Handler.Callback and true is the async flag, matching the
            // constructor signature looked up above.
            return declaredConstructor.newInstance(looper, null, true)
        }

        @Volatile
        private var choreographer: Choreographer? = null

        /**
         * Evaluated once at companion initialisation; any Throwable, including reflection
         * failures, leaves this null, so callers must check it.
         */
        val scheduler: SchedulerBase? = try {
            DefaultFinalizer(
                createHandler(
                    Looper.getMainLooper(),
                    true,
                ),
            )
        } catch (e: Throwable) {
            null
        }
    }
}
