// Part of the stand-in for Flutter's Android embedding (io.flutter.plugin.common): the Flutter
// engine is a host program that can't run here. A DartReply is what the Dart side, played through
// BinaryMessenger.dartCall, receives back from the app's handler; it may arrive later than the call.
package io.flutter.plugin.common

class DartReply : MethodChannel.Result {
    @Volatile var replied = false
        private set

    @Volatile var value: Any? = null
        private set

    @Volatile var errorCode: String? = null
        private set

    @Volatile var errorMessage: String? = null
        private set

    @Volatile var errorDetails: Any? = null
        private set

    @Volatile var notImplemented = false
        private set

    override fun success(result: Any?) {
        value = result
        replied = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = errorDetails
        replied = true
    }

    override fun notImplemented() {
        notImplemented = true
        replied = true
    }

    override fun toString(): String =
        when {
            !replied -> "DartReply(pending)"
            notImplemented -> "DartReply(notImplemented)"
            errorCode != null -> "DartReply(error $errorCode: $errorMessage, $errorDetails)"
            else -> "DartReply(success $value)"
        }
}
