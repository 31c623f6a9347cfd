/*
 * Checks and builds URLs for the stage site and reads bind codes from scanned QR text. httpsOrigin
 * reduces a base URL to a bare https origin, and previewUrl and isPreviewPage build on that.
 * scannedBindCode reuses isBindLink before it takes a code out of the query. Parse failures become
 * false or null, not exceptions.
 */
package com.sytetro.trac

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale

object StageContract {
    const val ORIGIN = "https://stage.regatta.example"

    /**
     * Requiring rawAuthority to equal the host rejects any port or user info in the authority.
     */
    fun isStageUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && uri.host == "stage.regatta.example" &&
            uri.rawAuthority == "stage.regatta.example" && uri.userInfo == null
    }.getOrDefault(false)

    /**
     * Accepts only an https base with a host, no user info, query or fragment, and an empty or
     * single-slash path. Anything else, including text that cannot be parsed, gives null.
     */
    private fun httpsOrigin(baseUrl: String): URI? = runCatching {
        val base = URI(baseUrl)
        if (
            base.scheme != "https" || base.host.isNullOrBlank() || base.userInfo != null ||
            base.rawQuery != null || base.rawFragment != null ||
            base.rawPath !in listOf("", "/")
        ) return null
        base
    }.getOrNull()

    fun isPreviewPage(value: String, baseUrl: String = ORIGIN): Boolean = runCatching {
        val origin = httpsOrigin(baseUrl) ?: return false
        val target = URI(value)
        target.scheme == origin.scheme && target.rawAuthority == origin.rawAuthority &&
            target.rawPath == "/my-tracks"
    }.getOrDefault(false)

    fun previewUrl(
        path: String,
        deviceToken: String,
        language: String,
        baseUrl: String = ORIGIN,
    ): String? {
        // The regex ensures that a fragment exists, so the later non-null assertion holds. It also
        // limits the fragment to letters, digits, dot, underscore and hyphen.
        if (!Regex("^/my-tracks#[A-Za-z0-9_.-]+$").matches(path)) return null
        val fragment = URI(path).rawFragment
        // A device token is required and must not leak into the fragment.
        if (deviceToken.isBlank() || fragment!!.contains(deviceToken) ||
            language != "zh" && language != "en"
        ) return null
        val base = httpsOrigin(baseUrl) ?: return null
        // Example: path /my-tracks#abc, language en and the default base give the base origin
        // followed by /my-tracks?lang=en#abc.
        return URI(
            base.scheme, base.rawAuthority, "/my-tracks", "lang=$language", fragment,
        ).toASCIIString()
    }

    fun isBindLink(value: String): Boolean = runCatching {
        val uri = URI(value)
        (isStageUrl(value) && uri.path == "/join" && uri.fragment == null) ||
            (uri.scheme == "sytetro-stage" && uri.rawAuthority == "bind" &&
                uri.path.isNullOrEmpty() && uri.fragment == null)
    }.getOrDefault(false)

    fun scannedBindCode(value: String): String? {
        val trimmed = value.trim()
        if (Regex("[A-Za-z0-9]{6}").matches(trimmed)) return trimmed.uppercase(Locale.ROOT)
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val acceptedPreview = uri.scheme == "https" &&
            uri.rawAuthority in setOf("regatta.example", "www.regatta.example", "live.sailclub.example") &&
            uri.rawPath == "/join" && uri.rawFragment == null
        val acceptedApp = uri.scheme == "sytetro" && uri.rawAuthority == "bind" &&
            uri.rawPath.isNullOrEmpty() && uri.rawFragment == null
        val trustedQr = isBindLink(trimmed) || acceptedPreview || acceptedApp
        if (!trustedQr) return null
        val query = uri.rawQuery.orEmpty()
        // Exactly one code parameter is needed, since none or two make singleOrNull give null. A
        // bare code with no equals sign yields an empty string, which later fails the
        // six-character check.
        val code = query.split('&').filter { it.substringBefore('=') == "code" }.singleOrNull()
            ?.substringAfter('=', "") ?: return null
        val decoded = runCatching { URLDecoder.decode(code, "UTF-8") }.getOrNull()
            ?: return null
        // Example: an accepted join link whose query is code=ab12cd returns AB12CD.
        return decoded.takeIf { it.matches(Regex("[A-Za-z0-9]{6}")) }?.uppercase(Locale.ROOT)
    }

    /**
     * Masking with 0xff turns negative bytes into 0 to 255, so each byte prints as two lowercase
     * hex digits, for example -1 as ff.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
