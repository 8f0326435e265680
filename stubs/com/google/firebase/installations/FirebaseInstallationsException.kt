// Stand-in for Firebase Installations' FirebaseInstallationsException with its Status.
package com.google.firebase.installations

class FirebaseInstallationsException(message: String?, val status: Status) : Exception(message) {
  constructor(status: Status) : this(null, status)

  enum class Status { BAD_CONFIG, UNAVAILABLE, TOO_MANY_REQUESTS }
}
