// Stand-in for the bridge's web message (a3.n_2): c() is the message's string data.
package a3

class n_2(private val data: String?) {
  fun c(): String? = data
}
