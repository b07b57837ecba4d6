package playback

/** Run once a voicemail action has been applied at the server (a VoicemailListUpdate). */
typealias PlaybackListener = () -> Unit
