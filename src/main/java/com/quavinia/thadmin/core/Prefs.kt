/*
 * Keeps login state, two generated ids and a microphone-request flag in one private
 * SharedPreferences file. save() writes the token and user JSON together, and clear() removes only
 * those two, so the ids and the flag survive a logout.
 */
package com.quavinia.thadmin.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

/** 本地持久化：登录 token、用户、设备 id 与终端实例 id。 */
object Prefs {
    private const val FILE = "th_admin"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER = "user"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_CLIENT = "client_id"
    private const val KEY_MIC_ASKED = "mic_asked"

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun token(c: Context): String? = sp(c).getString(KEY_TOKEN, null)

    /** 设备唯一 id：首次生成后落盘，此后不变。 */
    fun deviceId(c: Context): String = once(c, KEY_DEVICE)

    /** 终端实例 id：首次生成后落盘，此后不变。 */
    fun clientId(c: Context): String = once(c, KEY_CLIENT)

    /** 麦克风"是否已请求过"标志。 */
    fun micAsked(c: Context): Boolean = sp(c).getBoolean(KEY_MIC_ASKED, false)
    fun setMicAsked(c: Context, v: Boolean) { sp(c).edit().putBoolean(KEY_MIC_ASKED, v).apply() }

    /**
     * Returns the stored value unless it is missing or blank. Otherwise it stores a 32-character
     * hex UUID without dashes via apply(), which writes asynchronously, and returns it.
     */
    private fun once(c: Context, key: String): String {
        val s = sp(c)
        s.getString(key, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "")
        s.edit().putString(key, id).apply()
        return id
    }

    fun user(c: Context): ThUser? {
        // Null when nothing is saved or the JSON can't be parsed; absent fields fall back to opt
        // defaults: 0, empty string or false.
        val raw = sp(c).getString(KEY_USER, null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            ThUser(o.optLong("id"), o.optString("account"), o.optString("name"),
                o.optString("role"), o.optBoolean("virtualCam"))
        }.getOrNull()
    }

    fun save(c: Context, token: String, userJson: JSONObject) {
        sp(c).edit().putString(KEY_TOKEN, token).putString(KEY_USER, userJson.toString()).apply()
    }

    fun clear(c: Context) {
        sp(c).edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
    }
}
