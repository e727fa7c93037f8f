/*
 * Immutable user record holding an id, account, name, role and a virtualCam flag.
 */
package com.quavinia.thadmin.core

data class ThUser(
    val id: Long, val account: String, val name: String,
    val role: String, val virtualCam: Boolean,
)
