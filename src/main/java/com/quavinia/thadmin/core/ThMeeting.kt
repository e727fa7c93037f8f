/*
 * Immutable meeting record. The start, end and creation times are nullable strings and are not
 * parsed here.
 */
package com.quavinia.thadmin.core

data class ThMeeting(
    val no: String, val title: String, val status: String,
    val liveCount: Int, val startedAt: String?, val endedAt: String?, val createdAt: String?,
)
