/*
 * Holds one engine, creating it on the first getOrCreate and registering engineOf(engine) under
 * the fixed id, while hostCreate runs on every call. release clears the field and the registry
 * entry only where they still hold the retired engine.
 */
package com.jalvinex.unboundchat

class EngineCache(
  private val id: String,
  private val cache: EngineRegistry,
  private val engineOf: (Any) -> Any,
) {
  interface EngineRegistry {
    fun put(
      id: String,
      engine: Any,
    )

    fun get(id: String): Any?

    fun remove(id: String)
  }

  private var engine: Any? = null

  fun getOrCreate(
    create: () -> Any,
    hostCreate: (Any) -> Unit,
  ): Any {
    val activeEngine =
      engine ?: create().also { created ->
        engine = created
        cache.put(id, engineOf(created))
      }
    hostCreate(activeEngine)
    return activeEngine
  }

  fun release(retired: Any) {
    if (engine === retired) engine = null
    if (cache.get(id) === engineOf(retired)) cache.remove(id)
  }
}
