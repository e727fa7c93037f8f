/*
 * On success, stores hasPassword, clears the input, redraws the gate panel from the activity's
 * room state and toasts whether a password is now set. On failure, toasts the error or a fallback
 * message.
 */
package com.quavinia.thadmin.ui

import org.json.JSONObject

internal class RoomGatePasswordCallback(
    private val activity: CallActivity,
) : (JSONObject) -> Unit {
    override fun invoke(res: JSONObject) {
        if (res.optBoolean("ok")) {
            activity.hasPassword = res.optBoolean("hasPassword")
            activity.gate?.clearPasswordInput()
            activity.gate?.update(activity.roomLocked, activity.hasPassword, activity.waitingList, activity.hostMembers())
            activity.toast(if (activity.hasPassword) "会议密码已设置" else "会议密码已取消")
        } else activity.toast(res.optString("error").ifBlank { "设置失败" })
    }
}
