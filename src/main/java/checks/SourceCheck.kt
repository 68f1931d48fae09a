package checks

/** Reports an install source outside the trusted prefixes. */
class SourceCheck(val config: Config) : ThreatDetector() {
    /** [source]: the app's install source; [sourcePrefixes]: the trusted ones. */
    class Config(val source: String?, val sourcePrefixes: Array<String>)

    companion object : HiddenStrings()
}
