/*
 * Lets the user bind to an inviting store owner by typing an invite code or link, or by picking an
 * image whose QR code is decoded into the same field. reload() builds the form and the picker
 * button. The picked image arrives in onActivityResult, which decodes it on Dispatchers.IO and
 * fills the input. submit() then posts the trimmed text to the store-bindings endpoint.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.EditText

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class NativeInviteBindingActivity : NativeServicePageActivity() {
  private var inviteInput: EditText? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    page("填写邀请信息", savedInstanceState)
  }

  override fun reload() {
    body.removeAllViews()
    val card = card()
    card.addView(label("邀请码、邀请链接或二维码", 17f))
    card.addView(label("绑定成功后会添加邀请店主为好友并建立服务联系；不会自动加入群聊。", 13f))
    val form = form()
    inviteInput = field(form, "invitation", "邀请码或邀请链接", maxLength = 2048)
    card.addView(form)
    card.addView(button("从相册识别二维码") {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
      }
      @Suppress("DEPRECATION")
      startActivityForResult(intent, PICK_QR)
    })
    card.addView(button("确认绑定") { submit() })
  }

  private fun submit() {
    val value = inviteInput?.text?.toString()?.trim().orEmpty()
    // Throws before any network call when the field is blank or missing, with the prompt text as
    // its message.
    require(value.isNotEmpty()) { "请填写邀请码或邀请链接" }
    write({
      objectCall("/api/business/store-bindings", "POST", JSONObject().put("input", value))
      // Runs only after the POST returns without throwing, so a failed binding keeps the draft.
      clearDraft("invitation")
      "绑定成功，已建立好友与服务联系"
    }) { finish() }
  }

  @Deprecated("Uses the platform document picker result contract for this Activity base class")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Ignores results for other request codes and cancelled picks.
    if (requestCode != PICK_QR || resultCode != RESULT_OK) return
    val uri = data?.data ?: return
    scope.launch {
      try {
        val text = withContext(Dispatchers.IO) {
          // Read only the dimensions first to reject oversized images before decoding them.
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          // With inJustDecodeBounds no pixels are allocated. If the stream cannot be opened or is
          // not an image, the size stays outside 1..4096 and the check below fails.
          contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
          // Besides the per-side limit, the pixel count is capped: 4000x3000 is 12,000,000 and is
          // rejected, while 2828x2828 is 7,997,584 and passes.
          require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096 && bounds.outWidth.toLong() * bounds.outHeight <= 8_000_000) { "二维码图片尺寸过大" }
          // A second stream is opened because the bounds pass consumed the first one.
          val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: error("二维码图片无法读取")
          try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // Decoding failures, including no code found, fall to the catch below, which shows the
            // exception message or a generic fallback.
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
          } finally { bitmap.recycle() }
        }
        inviteInput?.setText(text)
        toast("已识别二维码，请确认后绑定")
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        toast(e.message ?: "未识别到有效二维码")
      }
    }
  }

  companion object {
    private const val PICK_QR = 8801
    fun intent(context: Context): Intent = Intent(context, NativeInviteBindingActivity::class.java)
  }
}
