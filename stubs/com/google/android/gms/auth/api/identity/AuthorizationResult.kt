// Stand-in for Google Identity's AuthorizationResult: either a resolution to show the user
// (pendingIntent, hasResolution()) or the granted authorization (account, access token, scopes).
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

class AuthorizationResult(
  val accessToken: String?,
  val grantedScopes: List<String>,
  private val googleSignInAccount: GoogleSignInAccount?,
  val pendingIntent: PendingIntent?,
) {
  fun hasResolution(): Boolean = pendingIntent != null

  fun toGoogleSignInAccount(): GoogleSignInAccount? = googleSignInAccount
}
