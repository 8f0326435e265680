/*
 * Round-trips the signal list through a single preferences string. save replaces the entire list,
 * and load rebuilds each entry through HermesEventParser, dropping entries that fail to parse.
 */
package app.preview

import android.content.SharedPreferences
import com.jalvinex.unboundchat.hermes.HermesEventParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persists the signal queue as a JSON array in shared preferences.
 */
internal class SignalQueueStore(private val preferences: SharedPreferences) : SignalStorage {
    override fun load(): List<HermesSignal> {
        val raw = preferences.getString(key, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Every value is read back with optString, so the parser receives every field as
                // text.
                val payload = buildMap<String, String> {
                    val keys = item.keys()
                    while (keys.hasNext()) {
                        val name = keys.next()
                        put(name, item.optString(name))
                    }
                }
                // Items the parser rejects with null are skipped, so one bad entry does not drop
                // the rest.
                HermesEventParser.parseClassifiedEvent(payload)
            }
        } catch (_: RuntimeException) {
            // Any runtime failure during parsing, including one raised by the parser, also
            // produces an empty queue.
            emptyList()
        } catch (_: JSONException) {
            // A truncated or corrupted write reads as an empty queue too.
            emptyList()
        }
    }

    override fun save(signals: List<HermesSignal>): Boolean {
        val array = JSONArray()
        signals.forEach { signal ->
            array.put(JSONObject(signal.toPayloadMap()))
        }

        // commit writes synchronously and returns whether the write succeeded, and that Boolean is
        // save's result.
        return preferences.edit().putString(key, array.toString()).commit()
    }

    private companion object {
        const val key = "queue"
    }
}
