/*
 * Shows the login screen, or skips it when a saved token exists. On submit it checks both fields,
 * calls Api.login in a coroutine tied to the activity's lifecycle, and saves the returned token
 * together with the user as JSON. It then opens WorkActivity and closes itself. While the request
 * runs, setBusy locks the form, and error shows or hides the message line.
 */
package com.quavinia.thadmin.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.Api
import com.quavinia.thadmin.core.ApiException
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.core.ThUser
import com.quavinia.thadmin.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 已登录直接进工作页
        if (!Prefs.token(this).isNullOrBlank()) { goWork(); return }

        // The binding is created only after the token check, so on the early-return path b stays
        // uninitialized and no view helper may run.
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, ins ->
            val st = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the root by the system bar insets. The insets are returned unconsumed, so child
            // views still receive them.
            v.setPadding(0, st.top, 0, st.bottom); ins
        }

        b.submit.setOnClickListener { submit() }
        b.password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
        }
    }

    private fun submit() {
        // Only the account is trimmed. Spaces inside or around the password are sent as typed.
        val account = b.account.text?.toString()?.trim().orEmpty()
        val password = b.password.text?.toString().orEmpty()
        if (account.isBlank()) { error("请输入账号"); b.account.requestFocus(); return }
        if (password.isBlank()) { error("请输入密码"); b.password.requestFocus(); return }
        // Clears any earlier error before the request and locks the form until finally unlocks it.
        error(null); setBusy(true)

        lifecycleScope.launch {
            try {
                val did = Prefs.deviceId(this@LoginActivity)
                // trim removes the stray space when BRAND or MODEL is empty, e.g. "" + " " + "X1"
                // gives "X1".
                val model = "${Build.BRAND} ${Build.MODEL}".trim()
                val (token, user) = Api.login(account, password, did, model)
                Prefs.save(this@LoginActivity, token, userToJson(user))
                goWork()
            } catch (e: ApiException) {
                // An ApiException with a blank or null message hides the error line instead of
                // showing empty text.
                error(e.message)
            } catch (e: Exception) {
                error(e.message ?: "登录失败，请重试")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Serializes the user with the fields id, account, name, role and virtualCam, which is the
     * JSON that Prefs.save stores next to the token.
     */
    private fun userToJson(u: ThUser) = JSONObject().apply {
        put("id", u.id); put("account", u.account); put("name", u.name)
        put("role", u.role); put("virtualCam", u.virtualCam)
    }

    private fun setBusy(busy: Boolean) {
        b.submit.isEnabled = !busy
        b.submit.text = if (busy) "正在登录…" else getString(R.string.login_action)
        b.account.isEnabled = !busy
        b.password.isEnabled = !busy
    }

    private fun error(msg: String?) {
        if (msg.isNullOrBlank()) { b.errorText.visibility = View.GONE }
        else { b.errorText.text = msg; b.errorText.visibility = View.VISIBLE }
    }

    private fun goWork() {
        startActivity(Intent(this, WorkActivity::class.java))
        finish()
    }
}
