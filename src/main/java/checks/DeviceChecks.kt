package checks

/** Reports an active VPN network. */
class VpnCheck : ThreatDetector() {
    companion object : HiddenStrings()
}

/** Reports a debugger, a debuggable build or a tracer. */
class DebugCheck : ThreatDetector() {
    fun flag(name: String) = report(name, "")

    companion object : HiddenStrings()
}

/** Reports a secure setting whose flag is on. */
class SettingFlagCheck : ThreatDetector() {
    companion object : HiddenStrings()
}

/** Reports a secure setting whose toggle is on. */
class SettingToggleCheck : ThreatDetector() {
    companion object : HiddenStrings()
}
