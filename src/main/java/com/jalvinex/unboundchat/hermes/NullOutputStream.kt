package com.jalvinex.unboundchat.hermes

import java.io.OutputStream

// Output stream that discards everything written to it.
internal class NullOutputStream : OutputStream() {
  override fun write(b: Int) {}

  /**
   * Overriding the array form skips OutputStream's default per-byte loop.
   */
  override fun write(bytes: ByteArray, off: Int, len: Int) {}
}
