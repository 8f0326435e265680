/*
 * Routes Flutter method-channel calls for cron scheduling. dispatchCall hands handleCall to the
 * injected dispatcher, so the caller decides which thread runs each call. "register" and
 * "unregister" run their action and then reply with the current wake state. Unknown methods get
 * notImplemented, and any exception becomes one generic error code.
 */
package app.cron

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CronMethodHandler(
    val registerAction: (Long?) -> Unit,
    val unregisterAction: () -> Unit,
    val timeZoneProvider: () -> Any?,
    val wakeStateProvider: () -> Any?,
    val dispatcher: (() -> Unit) -> Unit,
) {
    fun dispatchCall(call: MethodCall, reply: MethodChannel.Result) {
        dispatcher { handleCall(call, reply) }
    }

    fun handleCall(call: MethodCall, reply: MethodChannel.Result) {
        try {
            when (call.method) {
                "timeZone" -> reply.success(timeZoneProvider.invoke())
                "register" -> {
                    // Reading it as Number accepts both Int and Long, since the standard codec
                    // decodes values that fit in 32 bits as Int.
                    val dueAtUtcUnixMs = call.argument<Number>("dueAtMs")?.toLong()
                    // A negative value throws IllegalArgumentException, which the catch turns into
                    // the generic error reply; a missing value passes null on to registerAction.
                    require(dueAtUtcUnixMs == null || dueAtUtcUnixMs >= 0)
                    registerAction.invoke(dueAtUtcUnixMs)
                    reply.success(wakeStateProvider.invoke())
                }
                "unregister" -> {
                    unregisterAction.invoke()
                    reply.success(wakeStateProvider.invoke())
                }
                else -> reply.notImplemented()
            }
        } catch (e: Exception) {
            reply.error("agent_cron_failure_unclassified", null, null)
        }
    }
}
