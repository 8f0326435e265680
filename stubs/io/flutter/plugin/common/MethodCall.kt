// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.MethodCall): the Flutter
// engine is a host program that can't run here.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? =
        when (arguments) {
            // Unlike Flutter's MethodCall, this one does not read JSONObject arguments; they throw
            // ClassCastException.
            null -> null
            is Map<*, *> -> arguments[key] as T?
            else -> throw ClassCastException()
        }

    override fun toString(): String = "MethodCall($method, $arguments)"
}
