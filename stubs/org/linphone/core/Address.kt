// Stand-in for the Linphone SDK's Address (org.linphone.core): a parsed SIP address
// `["Name"] <sip:user@domain[:port][;transport=x]>`. Not the real library.
package org.linphone.core

class Address internal constructor(
    var displayName: String?,
    var username: String?,
    var domain: String?,
    var port: Int,
    var transport: TransportType,
) {
    fun asStringUriOnly(): String = buildString {
        append("sip:")
        if (!username.isNullOrEmpty()) append(username).append('@')
        append(domain)
        if (port > 0) append(':').append(port)
        if (transport != TransportType.Udp) append(";transport=").append(transport.name.lowercase())
    }

    fun asString(): String = if (displayName.isNullOrEmpty()) asStringUriOnly() else "\"$displayName\" <${asStringUriOnly()}>"

    override fun toString(): String = asString()

    companion object {
        private val PATTERN = Regex("""^\s*(?:"?([^"<]*?)"?\s*<)?(sips?):(?:([^@>;]+)@)?([^:;>]+)(?::(\d+))?((?:;[^>]*)?)>?\s*$""")

        /** The parsed address, or null when [text] is no SIP URI. */
        fun parse(text: String): Address? {
            val m = PATTERN.matchEntire(text) ?: return null
            // Only ;transport= is read from the parameters and the rest are dropped, so
            // asStringUriOnly never gives them back; the Linphone SDK's Address keeps other URI
            // parameters.
            val params = m.groupValues[6]
            val transport = Regex(";transport=(\\w+)").find(params)?.groupValues?.get(1)?.lowercase()
            return Address(
                m.groupValues[1].trim().ifEmpty { null },
                m.groupValues[3].ifEmpty { null },
                m.groupValues[4],
                m.groupValues[5].toIntOrNull() ?: 0,
                TransportType.values().firstOrNull { it.name.lowercase() == transport } ?: TransportType.Udp,
            )
        }
    }
}
