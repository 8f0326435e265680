// Stand-in for the bridge's outcome receiver (a3.x_2): the callback of a script run through a
// reply proxy, answered once with a result or an error.
package a3

interface x_2<R, E> {
  fun onResult(value: R)

  fun onError(error: E)
}
