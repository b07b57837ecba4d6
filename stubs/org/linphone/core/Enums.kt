// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: the enums the app and
// com.mirafen.sip.LinphoneManager use, with the SDK's names. Not the real library.
package org.linphone.core

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }

enum class MediaEncryption { None, SRTP, ZRTP, DTLS }

/**
 * The SDK's TransportType also has Dtls.
 */
enum class TransportType { Udp, Tcp, Tls }

enum class Reason { None, Declined, Busy }
