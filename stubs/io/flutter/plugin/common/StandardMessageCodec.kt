// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.StandardMessageCodec): the
// Flutter engine is a host program that can't run here. Nothing is encoded to bytes; a value
// crossing the messenger is turned into what the standard codec would deliver on the other side.
package io.flutter.plugin.common

internal object StandardMessageCodec {
    /**
     * Flutter's codec also writes BigInteger values and any CharSequence as text, but here both
     * throw IllegalArgumentException.
     */
    fun normalize(value: Any?): Any? =
        when (value) {
            null, is Boolean, is String -> value
            is Int, is Short, is Byte -> (value as Number).toInt()
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            is Float, is Double -> (value as Number).toDouble()
            is ByteArray -> value.copyOf()
            is IntArray -> value.copyOf()
            is LongArray -> value.copyOf()
            is FloatArray -> value.copyOf()
            is DoubleArray -> value.copyOf()
            is List<*> -> value.mapTo(ArrayList(value.size)) { normalize(it) }
            is Map<*, *> -> HashMap<Any?, Any?>(value.size).also { map -> value.forEach { (k, v) -> map[normalize(k)] = normalize(v) } }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
}
