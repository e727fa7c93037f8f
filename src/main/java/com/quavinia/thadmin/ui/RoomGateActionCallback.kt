/*
 * When the response lacks ok true, toasts its error text or a generic failure message. Success is
 * silent.
 */
package com.quavinia.thadmin.ui

import org.json.JSONObject

internal class RoomGateActionCallback(
    private val activity: CallActivity,
) : (JSONObject) -> Unit {
    override fun invoke(res: JSONObject) {
        if (!res.optBoolean("ok")) activity.toast(res.optString("error").ifBlank { "操作失败" })
    }
}
