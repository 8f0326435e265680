/*
 * Obtains the Firebase installation ID for the Flutter channel, but only after a messaging token
 * is obtained, and replies with the ID or an error code. requestInstallationId chains the token
 * task into resolveInstallationId, and replyInstallationId answers once the chained task
 * completes. A shared failureCode reference carries the fallback code, which changes from
 * registration-rejected to installation-ID-failed once the token step succeeds. mapErrorCode turns
 * an exception into a code by walking its cause chain. The messenger and event entry points do
 * nothing, and handleCall always returns false.
 */
package app.preview

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseOptions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.FirebaseInstallationsException
import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

import kotlin.jvm.internal.Ref

/// Resolves the Firebase installation ID for the Flutter side and maps
/// failures to stable error codes.
object FcmChannelHandler {
    fun attachMessenger(messenger: BinaryMessenger) = Unit

    fun detach() = Unit

    fun handleCall(context: Context, call: MethodCall, result: MethodChannel.Result): Boolean {
        return false
    }

    fun handleEvent(event: Map<*, *>) = Unit

    private fun resolveInstallationId(
        failureCode: Ref.ObjectRef<String>,
        installations: FirebaseInstallations,
        task: Task<String>,
    ): Task<String> {
        // Throwing inside continueWithTask makes the chained task fail with the token error while
        // failureCode still holds the registration fallback; a failed task with no exception fails
        // with an IllegalStateException instead.
        if (!task.isSuccessful) throw task.exception ?: IllegalStateException("FCM registration failed")
        // From here on, failures are reported as installation-ID failures.
        failureCode.element = "fcm_installation_id_failed"
        // The token value itself is dropped; only the installation ID task's outcome reaches the
        // reply.
        return installations.id
    }

    private fun replyInstallationId(
        result: MethodChannel.Result,
        failureCode: Ref.ObjectRef<String>,
        task: Task<String>,
    ) {
        if (!task.isSuccessful) {
            val error = task.exception
            // failureCode.element is read at completion, so the fallback reflects which stage
            // failed.
            result.error(mapErrorCode(error, failureCode.element), null, null)
            return
        }
        val installationId = task.result
        // A successful task with a null or empty ID is reported as an error, not as success.
        if (installationId.isNullOrEmpty()) {
            result.error("fcm_installation_id_empty", null, null)
            return
        }
        result.success(installationId)
    }

    fun requestInstallationId(context: Context, result: MethodChannel.Result) {
        // ObjectRef lets the setup code and the continuation share one mutable fallback code.
        val failureCode = Ref.ObjectRef<String>()
        failureCode.element = "fcm_registration_rejected"

        val task: Task<String>
        try {
            // Null means no Firebase options could be read from the app's resources, so the reply
            // is sent at once and no task starts.
            if (FirebaseOptions.fromResource(context.applicationContext) == null) {
                result.error("fcm_bad_config", null, null)
                return
            }

            val messaging = FirebaseMessaging.getInstance()
            val installations = FirebaseInstallations.getInstance()
            task = messaging.token.continueWithTask { task ->
                resolveInstallationId(failureCode, installations, task)
            }
        } catch (error: IllegalStateException) {
            // IllegalStateException is caught before Exception, so it maps straight to this code
            // without walking causes; other setup errors use the registration fallback because
            // failureCode has not changed yet.
            result.error("fcm_sdk_state_invalid", null, null)
            return
        } catch (error: Exception) {
            result.error(mapErrorCode(error, failureCode.element), null, null)
            return
        }

        task.addOnCompleteListener { completedTask ->
            replyInstallationId(result, failureCode, completedTask)
        }
    }

    /**
     * Each level is checked in order: timeout exceptions, then Play services status codes, then
     * the installations status, then known IOException messages, and only then a generic class
     * code. That generic code replaces the running code, so a deeper cause overrides it. A null
     * error returns the fallback. Example: an IllegalStateException caused by a SecurityException
     * gives fcm_illegal_state_exception, then fcm_security_exception, which is returned when the
     * chain ends.
     */
    private fun mapErrorCode(error: Throwable?, fallback: String): String {
        var code = fallback
        var next = error
        // Walks at most four levels of the cause chain.
        repeat(4) {
            val current = next ?: return code
            if (current is TimeoutException || current is SocketTimeoutException) {
                return "fcm_timeout"
            }
            val playServicesCode = when (current) {
                is GooglePlayServicesRepairableException -> current.connectionStatusCode
                is GooglePlayServicesNotAvailableException -> current.errorCode
                else -> null
            }
            // Any other non-null Play services code maps to fcm_play_services_unavailable.
            when (playServicesCode) {
                ConnectionResult.SERVICE_MISSING -> return "fcm_play_services_missing"
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> return "fcm_play_services_outdated"
                ConnectionResult.SERVICE_DISABLED -> return "fcm_play_services_disabled"
                ConnectionResult.TIMEOUT -> return "fcm_timeout"
                ConnectionResult.SERVICE_INVALID -> return "fcm_play_services_invalid"
                null -> Unit
                else -> return "fcm_play_services_unavailable"
            }
            if (current is FirebaseInstallationsException) {
                // An unlisted status returns the original fallback, dropping any generic code
                // found on outer levels.
                return when (current.status) {
                    FirebaseInstallationsException.Status.BAD_CONFIG -> "fcm_bad_config"
                    FirebaseInstallationsException.Status.TOO_MANY_REQUESTS -> "fcm_too_many_requests"
                    FirebaseInstallationsException.Status.UNAVAILABLE -> "fcm_service_unavailable"
                    else -> fallback
                }
            }
            if (current is IOException) {
                // Messages must match exactly; an unmatched IOException falls through to
                // fcm_io_exception.
                when (current.message) {
                    "TIMEOUT" -> return "fcm_timeout"
                    "SERVICE_NOT_AVAILABLE" -> return "fcm_service_unavailable"
                    "AUTHENTICATION_FAILED" -> return "fcm_authentication_failed"
                    "AUTHENTICATION_FAILED_OR_MISSING" -> return "fcm_authentication_failed"
                    "TOO_MANY_REGISTRATIONS" -> return "fcm_too_many_registrations"
                    "INVALID_PARAMETERS" -> return "fcm_request_invalid"
                    "MISSING_INSTANCEID_SERVICE" -> return "fcm_play_services_missing"
                    "MISSING_INSTANTIATION_ID" -> return "fcm_missing_installation_id"
                    "INSTANCE_ID_RESET" -> return "fcm_instance_reset"
                }
            }
            code = when (current) {
                is IOException -> "fcm_io_exception"
                is SecurityException -> "fcm_security_exception"
                is IllegalArgumentException -> "fcm_illegal_argument_exception"
                is IllegalStateException -> "fcm_illegal_state_exception"
                else -> code
            }
            next = current.cause
        }
        return code
    }
}
