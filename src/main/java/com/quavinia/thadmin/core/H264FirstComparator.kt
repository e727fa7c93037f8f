/*
 * Orders video codecs so any codec named H264 (case-insensitive) sorts first. For example, H264
 * against VP8 gives compareValues(0, 1), which is negative, while two non-H264 codecs compare
 * equal.
 */
package com.quavinia.thadmin.core

import org.webrtc.VideoCodecInfo

/** 编解码器偏好：H264 第一。 */
internal class H264FirstComparator : Comparator<VideoCodecInfo> {
    override fun compare(o1: VideoCodecInfo, o2: VideoCodecInfo): Int {
        // A case-insensitive H264 match ranks 0.
        val a = if (o1.name.equals("H264", ignoreCase = true)) 0 else 1
        val b = if (o2.name.equals("H264", ignoreCase = true)) 0 else 1
        return compareValues(a, b)
    }
}
