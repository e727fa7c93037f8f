package com.quavinia.thadmin.core

/** 服务器拒绝或网络失败：code 为服务器错误码，message 给界面直接显示。 */
class ApiException(val code: String, override val message: String) : Exception(message)
