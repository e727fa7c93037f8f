/*
 * Builds and shows a modal invite dialog for a meeting number. The number is turned into a link,
 * and the dialog shows the number, the link and a QR code of the link. A copy button puts the link
 * on the clipboard. The done button dismisses the dialog and then runs the optional callback.
 * linkOf is the single source of the link text, and qr renders that same text as a black-on-white
 * bitmap.
 */
package com.quavinia.thadmin.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.Window
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.quavinia.thadmin.databinding.DialogInviteBinding

object InviteDialog {

    fun linkOf(no: String): String = "https://meet.example?room=$no"

    fun show(context: Context, no: String, onEnter: (() -> Unit)? = null) {
        val binding = DialogInviteBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // The window is 88% of the screen width, truncated; for example, a 1080 px wide screen
            // gives 950 px (950.4 truncated).
            val wd = (context.resources.displayMetrics.widthPixels * 0.88f).toInt()
            setLayout(wd, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Tapping outside does not close the dialog, so the done button is the normal way out, and
        // it is the only path that runs onEnter.
        dialog.setCanceledOnTouchOutside(false)

        val link = linkOf(no)
        binding.meetingNo.text = no
        binding.inviteLink.setText(link)

        // If encoding throws, the failure is swallowed and the QR image stays empty, while the
        // rest of the dialog still shows.
        runCatching { binding.qrImage.setImageBitmap(qr(link, 512)) }

        binding.copyBtn.setOnClickListener {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("会议邀请", link))
            Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
        }
        binding.doneBtn.setOnClickListener {
            dialog.dismiss()
            onEnter?.invoke()
        }
        dialog.show()
    }

    /** 生成二维码 bitmap（黑码白底） */
    private fun qr(text: String, size: Int): Bitmap {
        // The UTF-8 hint lets non-ASCII text encode correctly, and a margin of 1 keeps a thin
        // quiet zone inside the requested size.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Each matrix cell maps to one pixel: set cells become opaque black and clear cells become
        // opaque white.
        for (x in 0 until size) for (y in 0 until size) {
            bmp.setPixel(x, y, if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        return bmp
    }
}
