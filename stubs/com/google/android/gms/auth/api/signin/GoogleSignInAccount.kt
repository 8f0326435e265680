// Stand-in for Google Sign-In's GoogleSignInAccount: the account an authorization was granted for.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val id: String?, val email: String?)
