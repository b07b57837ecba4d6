package app.calls

/** A video quality tier of the meetings config (`group_video.tiers[]`). */
data class VideoTier(
    val tier: String,
    val label: String,
    val detail: String,
    val width: Int,
    val height: Int,
    val framerate: Int,
    val maxBitrateKbps: Int,
)
