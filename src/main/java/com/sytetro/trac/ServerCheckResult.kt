/*
 * Models a server's device-check reply. parse builds it from a JSON body, and passedFor decides
 * whether the check counts for a given device.
 */
package com.sytetro.trac

import org.json.JSONObject

data class ServerCheckResult(
    val deviceId: String,
    val checkState: String,
    val checkDay: String
) {
    /**
     * The day is checked only for the digit-hyphen shape, not as a real calendar date.
     */
    fun passedFor(expectedDeviceId: String): Boolean =
        deviceId == expectedDeviceId &&
            checkState == "PASSED" &&
            checkDay.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))

    companion object {
        // A body without deviceId throws. A missing check object yields PENDING with an empty day,
        // while a present check lacking fields yields empty strings, and passedFor rejects both.
        fun parse(body: String): ServerCheckResult {
            val root = JSONObject(body)
            val check = root.optJSONObject("check")
            return ServerCheckResult(
                deviceId = root.getString("deviceId"),
                checkState = check?.optString("checkState") ?: "PENDING",
                checkDay = check?.optString("checkDay") ?: ""
            )
        }
    }
}
