// Stand-in for the Linphone SDK's Core and its account, auth, NAT, audio and video types
// (org.linphone.core). It keeps registration state (a registrar that accepts unless FarEnd refuses)
// and the calls, and tells its listeners of every change, on the caller's thread. Not the real
// library.
package org.linphone.core

class AccountParams internal constructor() {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var routesAddresses: Array<Address> = emptyArray()
    var isRegisterEnabled = false
    var expires = 3600
}

class Account internal constructor(val core: Core, val params: AccountParams) {
    var state = RegistrationState.None
        private set

    internal fun moveTo(next: RegistrationState, message: String) {
        state = next
        core.listeners.toList().forEach { it.onAccountRegistrationStateChanged(core, this, next, message) }
    }
}

class AuthInfo internal constructor(
    val username: String, val userid: String?, val password: String?, val ha1: String?, val realm: String?, val domain: String?,
)

class NatPolicy internal constructor() {
    var stunServer: String? = null
    var isStunEnabled = false
    var isIceEnabled = false
}

class AudioDevice internal constructor(val type: Type, val deviceName: String) {
    enum class Type { Earpiece, Speaker }
}

class VideoDefinition internal constructor(val width: Int, val height: Int)

open class CoreListenerStub {
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}
    /** A message-summary NOTIFY: how many new voice messages wait. */
    open fun onMessageWaitingIndicationChanged(core: Core, account: Account?, newMessages: Int) {}
}

class Core internal constructor(val context: Any?) {
    internal val listeners = mutableListOf<CoreListenerStub>()
    private val accounts = mutableListOf<Account>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val liveCalls = mutableListOf<Call>()
    private var running = false

    var defaultAccount: Account? = null
    val accountList: Array<Account> get() = accounts.toTypedArray()
    val authInfoList: Array<AuthInfo> get() = authInfos.toTypedArray()

    var mediaEncryption = MediaEncryption.None
    var isMediaEncryptionMandatory = false
    var natPolicy: NatPolicy? = null
    var isVerifyServerCertificates = true
        private set
    var isMicEnabled = true

    val audioDevices = arrayOf(AudioDevice(AudioDevice.Type.Earpiece, "Earpiece"), AudioDevice(AudioDevice.Type.Speaker, "Speaker"))
    val videoDevicesList = arrayOf("Android0: front camera", "Android1: back camera")
    var videoDevice: String? = videoDevicesList[0]
    var nativeVideoWindowId: Any? = null
    var nativePreviewWindowId: Any? = null
    var isVideoPreviewEnabled = false
    var preferredVideoDefinition: VideoDefinition? = null
    var preferredFramerate = 0f
    var uploadBandwidth = 0
    var downloadBandwidth = 0

    fun addListener(listener: CoreListenerStub) { listeners += listener }
    fun removeListener(listener: CoreListenerStub) { listeners -= listener }
    fun verifyServerCertificates(yesno: Boolean) { isVerifyServerCertificates = yesno }

    fun start(): Int {
        if (running) return 0
        running = true
        Factory.started = this
        refreshRegisters()
        return 0
    }

    /** Ends every call and unregisters. */
    fun stop() {
        if (!running) return
        liveCalls.toList().forEach { it.terminate() }
        running = false
        if (Factory.started === this) Factory.started = null
        accounts.filter { it.state != RegistrationState.None }.forEach { it.moveTo(RegistrationState.Cleared, "Unregistered") }
    }

    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(this, params)
    fun addAccount(account: Account): Int {
        accounts += account
        if (running) register(account)
        return 0
    }

    fun addAuthInfo(info: AuthInfo) { authInfos += info }
    fun createNatPolicy() = NatPolicy()

    fun createCallParams(call: Call?): CallParams? =
        call?.currentParams?.copy() ?: CallParams(false, mediaEncryption)

    /** A SIP URI as it is, or a number/username on the default account's domain. */
    fun interpretUrl(url: String, applyInternationalPrefix: Boolean): Address? {
        // applyInternationalPrefix is ignored here; the SDK uses it to put the account's
        // international prefix on phone numbers.
        val text = url.trim()
        if (text.isEmpty()) return null
        Address.parse(text)?.let { return it }
        val domain = defaultAccount?.params?.identityAddress?.domain ?: return null
        return Address.parse("sip:${text.replace(" ", "")}@$domain")
    }

    /** Places an outgoing call; null while the core is not started. */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        if (!running) return null
        val call = Call(this, Call.Dir.Outgoing, address, params.copy(), null)
        liveCalls += call
        call.moveTo(Call.State.OutgoingInit)
        call.moveTo(Call.State.OutgoingProgress)
        return call
    }

    /** REGISTERs every account again (a network change). */
    fun refreshRegisters() {
        if (running) accounts.filter { it.params.isRegisterEnabled }.forEach { register(it) }
    }

    private fun register(account: Account) {
        // No REGISTER is sent and the added auth infos are never checked; the SDK sends one and
        // reports the registrar's answer later, from its iterate loop, rather than within this
        // call.
        account.moveTo(RegistrationState.Progress, "Registration in progress")
        account.moveTo(RegistrationState.Ok, "Registration successful")
    }

    internal fun callStateChanged(call: Call, state: Call.State, message: String) {
        listeners.toList().forEach { it.onCallStateChanged(this, call, state, message) }
    }

    internal fun released(call: Call) { liveCalls -= call }

    /** Far end: a call comes in. */
    internal fun incoming(from: Address, video: Boolean): Call {
        val call = Call(this, Call.Dir.Incoming, from, CallParams(false, mediaEncryption), CallParams(video, mediaEncryption))
        liveCalls += call
        call.moveTo(Call.State.IncomingReceived)
        return call
    }
}

class Factory private constructor() {
    /**
     * Both config paths are ignored, so no settings are read from or saved to files, unlike the
     * SDK's createCore.
     */
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Any?) = Core(context)
    fun createAuthInfo(username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?) =
        AuthInfo(username, userid, passwd, ha1, realm, domain)
    fun createAddress(addr: String): Address? = Address.parse(addr)
    fun createVideoDefinition(width: Int, height: Int) = VideoDefinition(width, height)

    companion object {
        private val INSTANCE = Factory()
        /** The core that was started last and not stopped since; the far end reaches the app there. */
        internal var started: Core? = null

        @JvmStatic
        fun instance() = INSTANCE
    }
}
