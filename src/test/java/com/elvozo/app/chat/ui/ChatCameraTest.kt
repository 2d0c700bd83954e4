/*
 * Drives the camera path without a camera app. It grants the permission, opens the capture intent
 * from "+", writes a JPEG to the output Uri that intent carries, and delivers RESULT_OK. It then
 * waits for an image from Alice on the server.
 */
package com.elvozo.app.chat.ui

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A photo taken through "+" → 拍摄 is sent as an image. */
class ChatCameraTest : ChatScreenSupport() {
    @Test
    fun photoTakenWithTheCameraIsSent() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        signIn(alice)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chat = open(cid)
        // Item 0 of the "拍摄" dialog is the option that starts the capture.
        shadowOf(dialogAfter { chat.plusItem("拍摄") }).clickOnItem(0)

        // The camera app writes its photo where the chat pointed it.
        val capture = shadowOf(chat).nextStartedActivityForResult
        val target = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(target)!!.use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no data intent because the photo was already written to the
        // EXTRA_OUTPUT Uri.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null)
        waitUntil("photo on the server") { serverMessages(cid).any { it.type == "image" && it.senderId == alice.id } }
    }
}
