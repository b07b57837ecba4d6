/*
 * Reads meeting settings from one JSON document stored by saveConfig, parsing it again through
 * readJson on every call. When the document, a section or a field is missing, getters fall back to
 * fixed defaults: no rooms, video off, six participants and a single medium tier. getSelectedTier
 * combines the saved tier name with getTiers and getDefaultTier to choose one tier.
 */
package app.calls

import android.content.Context
import org.json.JSONObject

/** Meeting configuration cached in shared preferences. */
object MeetingSettings {
    fun readJson(context: Context): JSONObject? {
        val s = context.getSharedPreferences("mirafen.meetings", Context.MODE_PRIVATE)
            .getString("json", null) ?: return null
        // Unparsable stored text counts as no configuration, so every getter uses its defaults.
        return try { JSONObject(s) } catch (_: Exception) { null }
    }

    fun isVideoEnabled(context: Context): Boolean =
        readJson(context)?.optBoolean("video", false) ?: false

    /**
     * An empty extension never matches, and the rooms list is not read in that case.
     */
    fun hasRoom(context: Context, extension: String): Boolean =
        extension.isNotEmpty() && getRooms(context).any { it.extension == extension }

    fun getMaxParticipants(context: Context): Int =
        readJson(context)?.optJSONObject("group_video")?.optInt("maxParticipants", 6) ?: 6

    fun getRooms(context: Context): List<MeetingRoom> {
        val arr = readJson(context)?.optJSONArray("rooms") ?: return emptyList()
        val out = mutableListOf<MeetingRoom>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ext = o.optString("extension")
            // Rooms without an extension are skipped. A missing name falls back to the extension,
            // so a room with only extension 300 shows as 300.
            if (ext.isEmpty()) continue
            out += MeetingRoom(
                extension = ext,
                displayName = o.optString("name").ifEmpty { ext },
                video = o.optBoolean("video"),
                recording = o.optBoolean("recording"),
                pin = o.optBoolean("pin"),
            )
        }
        return out
    }

    /**
     * fetched_at stores the save time in milliseconds, and no getter in this object reads it.
     */
    fun saveConfig(context: Context, root: JSONObject) {
        context.getSharedPreferences("mirafen.meetings", Context.MODE_PRIVATE).edit()
            .putString("json", root.toString())
            .putLong("fetched_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * A blank or missing defaultTier yields medium, which is the only tier in defaultTiers.
     */
    fun getDefaultTier(context: Context): String =
        readJson(context)?.optJSONObject("group_video")?.optString("defaultTier")
            ?.takeIf { it.isNotEmpty() } ?: "medium"

    fun getSelectedTier(context: Context): VideoTier {
        val prefs = context.getSharedPreferences("mirafen.meetings", Context.MODE_PRIVATE)
        // The saved tier is used if the list has it, then the configured default, then the last
        // tier. For example, saved high with tiers [low, medium] and default medium picks medium.
        val saved = prefs.getString("tier", null) ?: getDefaultTier(context)
        val tiers = getTiers(context)
        return tiers.firstOrNull { it.tier == saved }
            ?: tiers.firstOrNull { it.tier == getDefaultTier(context) }
            ?: tiers.last()
    }

    fun getTiers(context: Context): List<VideoTier> {
        val arr = readJson(context)?.optJSONObject("group_video")?.optJSONArray("tiers")
            ?: return defaultTiers
        val out = mutableListOf<VideoTier>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Tiers without a name are skipped. Missing numbers default to 640x480 at 24 fps and
            // 600 kbps.
            val tier = o.optString("tier").takeIf { it.isNotEmpty() } ?: continue
            out += VideoTier(
                tier = tier,
                label = o.optString("label").ifEmpty { tier },
                detail = o.optString("detail"),
                width = o.optInt("width", 640),
                height = o.optInt("height", 480),
                framerate = o.optInt("framerate", 24),
                maxBitrateKbps = o.optInt("maxBitrateKbps", 600),
            )
        }
        // If every entry was skipped, the built-in list is returned, so callers always get at
        // least one tier.
        return out.ifEmpty { defaultTiers }
    }

    val defaultTiers = listOf(
        VideoTier("medium", "Medium", "480p · up to 600 kbps", 640, 480, 24, 600),
    )
}
