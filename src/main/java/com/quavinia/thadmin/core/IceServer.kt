package com.quavinia.thadmin.core

/** WebRTC ICE 服务器。 */
data class IceServer(val urls: List<String>, val username: String?, val credential: String?)
