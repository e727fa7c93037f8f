/*
 * Function object that passes every audio probe result unchanged to the activity's renderMicState.
 */
package com.quavinia.thadmin.ui

import com.quavinia.thadmin.core.RtcClient

// 麦克风探测结果回调,交给 CallActivity 渲染麦克风状态
internal class MicStateRenderer(
    private val activity: CallActivity,
) : (RtcClient.AudioProbe) -> Unit {
    override fun invoke(p: RtcClient.AudioProbe) {
        activity.renderMicState(p)
    }
}
