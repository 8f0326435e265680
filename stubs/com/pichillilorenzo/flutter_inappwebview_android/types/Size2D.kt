// Stand-in for flutter_inappwebview_android's Size2D: a size in logical pixels (-1: fill).
package com.pichillilorenzo.flutter_inappwebview_android.types

class Size2D(val width: Double, val height: Double) {
  fun toMap(): Map<String, Any> = mapOf("width" to width, "height" to height)

  companion object {
    @JvmStatic fun fromMap(map: Map<*, *>?): Size2D? {
      val width = (map?.get("width") as? Number)?.toDouble() ?: return null
      val height = (map["height"] as? Number)?.toDouble() ?: return null
      return Size2D(width, height)
    }
  }
}
