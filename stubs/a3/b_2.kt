// Stand-in for the bridge's script execution error (a3.b_2), handed to x_2.onError.
package a3

class b_2(message: String? = null) : Exception(message)
