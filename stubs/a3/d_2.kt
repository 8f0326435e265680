// Stand-in for the bridge's reply proxy (a3.d_2) handed to a web message listener with each
// message: a(script, callback) runs a script in the frame (and world) the message came from.
// No renderer runs here: each script is kept in [calls], where the test playing the page reads it
// and answers its callback.
package a3

class d_2 {
  class Call(val script: String, val callback: x_2<String, b_2>)

  /** Scripts sent to the page through this proxy, oldest first. */
  val calls: MutableList<Call> = mutableListOf()

  fun a(script: String, callback: x_2<String, b_2>) {
    calls += Call(script, callback)
  }
}
