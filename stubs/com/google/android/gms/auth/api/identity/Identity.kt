// Stand-in for Google Identity (the sign-in service): Identity.getAuthorizationClient(context)
// .authorize(request) answers a Task<AuthorizationResult>. Nobody is signed in: by default every
// request needs the user's consent, i.e. answers a result with a resolution. A test's own call
// may set [answer] to decide what the service answers (a thrown exception fails the task).
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Identity {
  /** Test hook: what the sign-in service answers to a request (null: nobody signed in). */
  @JvmStatic @Volatile var answer: ((AuthorizationRequest) -> AuthorizationResult)? = null

  @JvmStatic fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient(context)
}

class AuthorizationClient internal constructor(private val context: Context) {
  fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
    val source = TaskCompletionSource<AuthorizationResult>()
    try {
      // The task is complete before authorize returns; the Play services client completes it
      // later, once the service answers.
      source.setResult(Identity.answer?.invoke(request) ?: consentNeeded())
    } catch (error: Exception) {
      source.setException(error)
    }
    return source.task
  }

  private fun consentNeeded(): AuthorizationResult {
    val consent = Intent("com.google.android.gms.auth.api.identity.AUTHORIZE").setPackage("com.google.android.gms")
    return AuthorizationResult(null, emptyList(), null, PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE))
  }
}
