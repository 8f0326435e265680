// Stand-in for Google Identity's AuthorizationRequest: the scopes asked for, built with
// builder().setRequestedScopes(scopes).build() (no scopes is refused, as by the real builder).
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
  class Builder internal constructor() {
    private var scopes: List<Scope> = emptyList()

    fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { scopes = requestedScopes.toList() }

    fun build(): AuthorizationRequest {
      require(scopes.isNotEmpty()) { "requestedScopes cannot be null or empty" }
      return AuthorizationRequest(scopes)
    }
  }

  companion object {
    @JvmStatic fun builder(): Builder = Builder()
  }
}
