/*
 * Keeps push events in private SharedPreferences as a JSON array, capped at 64 entries and seven
 * days, plus a seen list of acknowledged keys so an event is not recorded twice for the same kind.
 * add validates and dedups, acknowledge removes an event and marks it seen, and
 * acknowledgeNavigation flags it; add and acknowledgeNavigation then call
 * CyvedorPushRuntime.eventListeners. Every method is synchronized on the object and writes with
 * commit, so read-modify-write sequences never interleave within the process.
 */
package expo.modules.xunyupush

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

internal object PushEvents {
    /**
     * matches needs the whole string to be 1 to 128 letters, digits, underscores or hyphens.
     */
    private val validId = Regex("[A-Za-z0-9_-]{1,128}")

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("cyvedor_push_events_v1", Context.MODE_PRIVATE)

    @Synchronized
    fun read(context: Context): JSONArray {
        // Unparseable stored data reads as empty rather than throwing.
        val source = try {
            JSONArray(preferences(context).getString("events", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        return JSONArray().also { clean ->
            // Events older than seven days are dropped.
            val cutoff = System.currentTimeMillis() - 604_800_000L
            (0 until source.length()).mapNotNull(source::optJSONObject)
                .filter { it.optLong("occurredAt") >= cutoff }
                .take(64)
                .forEach(clean::put)
        }
    }

    @Synchronized
    fun add(context: Context, kind: String, extras: JSONObject) {
        val eventId = extras.optString("eventId")
        val sightingId = extras.optString("sightingId")
        // A test event needs an eventId of remote-test- followed by 36 hex digits or hyphens;
        // otherwise the type must be bird-alert with a valid sightingId.
        val test = extras.optString("type") == "bird-alert-test" &&
            Regex("remote-test-[0-9a-f-]{36}").matches(eventId)
        if (!test && (extras.optString("type") != "bird-alert" || !validId.matches(sightingId))) return
        if (extras.optString("version") != "1" || !validId.matches(eventId)) return
        val current = read(context)
        // The kind is part of the key, so one event can be stored once as device_received and once
        // as notification_clicked.
        val key = "$eventId:$kind"
        val seen = try {
            JSONArray(preferences(context).getString("seen", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        // Skipped if the key was acknowledged within seven days or is still stored.
        if ((0 until seen.length()).any {
                seen.optJSONObject(it)?.optString("key") == key &&
                    seen.getJSONObject(it).optLong("at") > System.currentTimeMillis() - 604_800_000L
            } ||
            (0 until current.length()).any { current.optJSONObject(it)?.optString("key") == key }
        ) return
        val output = JSONArray()
        // Keeps the newest 63 so the append makes at most 64; with 64 stored, index 0 is dropped.
        for (index in maxOf(0, current.length() - 63) until current.length()) {
            output.put(current.getJSONObject(index))
        }
        output.put(
            JSONObject()
                .put("key", key)
                .put("eventId", eventId)
                .put("sightingId", sightingId)
                .put("test", test)
                .put("kind", kind)
                .put("occurredAt", System.currentTimeMillis()),
        )
        preferences(context).edit().putString("events", output.toString()).commit()
        // Listeners run on the caller's thread while the lock is held.
        for (listener in CyvedorPushRuntime.eventListeners) listener()
    }

    @Synchronized
    fun acknowledge(context: Context, key: String) {
        val current = read(context)
        val filtered = JSONArray()
        for (index in 0 until current.length()) {
            if (current.getJSONObject(index).optString("key") != key) {
                filtered.put(current.getJSONObject(index))
            }
        }
        val seen = try {
            JSONArray(preferences(context).getString("seen", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        val validSeen = JSONArray()
        // Keeps the newest 127 seen entries younger than seven days, so with the new one the list
        // holds at most 128; with 130 entries the loop starts at index 3.
        for (index in maxOf(0, seen.length() - 127) until seen.length()) {
            if (seen.getJSONObject(index).optLong("at") >
                System.currentTimeMillis() - 604_800_000L
            ) {
                validSeen.put(seen.getJSONObject(index))
            }
        }
        validSeen.put(JSONObject().put("key", key).put("at", System.currentTimeMillis()))
        preferences(context).edit()
            .putString("events", filtered.toString())
            .putString("seen", validSeen.toString())
            .commit()
    }

    @Synchronized
    fun acknowledgeNavigation(context: Context, key: String) {
        val current = read(context)
        // read returns the parsed objects themselves, so put changes the array that is written
        // back.
        for (index in 0 until current.length()) {
            if (current.getJSONObject(index).optString("key") == key) {
                current.getJSONObject(index).put("navigated", true)
            }
        }
        preferences(context).edit().putString("events", current.toString()).commit()
        for (listener in CyvedorPushRuntime.eventListeners) listener()
    }
}
