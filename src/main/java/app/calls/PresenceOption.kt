package app.calls

/** The presence dialog's name for a [PresenceChoice]. */
typealias PresenceOption = PresenceChoice
