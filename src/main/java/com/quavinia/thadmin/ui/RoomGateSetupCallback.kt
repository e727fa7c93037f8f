/*
 * Success is ignored. On failure, toasts the error and redraws the gate panel from the activity's
 * stored room state.
 */
package com.quavinia.thadmin.ui

import org.json.JSONObject

internal class RoomGateSetupCallback(
    private val activity: CallActivity,
) : (JSONObject) -> Unit {
    override fun invoke(res: JSONObject) {
        if (!res.optBoolean("ok")) {
            activity.toast(res.optString("error").ifBlank { "设置失败" })
            activity.gate?.update(activity.roomLocked, activity.hasPassword, activity.waitingList, activity.hostMembers())
        }
    }
}
