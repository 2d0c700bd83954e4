/*
 * A Robolectric test of NativeAiMediaActivity opened with an assistant draft, run against the
 * server that AiScreenTestBase provides. It first uploads an image and an audio asset through the
 * app's API, then taps through consent, the voice and persona profiles, the video draft, the
 * precheck and the confirmation. After each step it checks the server's stored state, relying on
 * click to wait until the screen is no longer busy.
 */
package com.elvozo.app.ai

import android.widget.Button
import android.widget.EditText
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.nativeapp.NativeAiMediaActivity
import com.elvozo.server.aiMedia
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** AI media: the studio as the assistant's video command opens it, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class AiMediaTest : AiScreenTestBase() {
    private fun NativeAiMediaActivity.click(text: String) {
        window.decorView.all().filterIsInstance<Button>().first { it.text == text }.performClick()
        // Each click waits until busyKind is empty, so the next step sees the server's answer to
        // this one.
        until { busyKind.isEmpty() }
    }

    @Test fun assistantDraftBecomesAConfirmedVideoJob() {
        runBlocking {
            // Both assets are uploaded before the screen opens, so it loads two assets, which the
            // profile buttons later use as the latest recording and image.
            ChatGraph.api.uploadAiAsset(ByteArray(2048) { it.toByte() }, "image/jpeg", "店主.jpg", "ai-media")
            ChatGraph.api.uploadAiAsset(ByteArray(4096) { it.toByte() }, "audio/mp4", "店主录音.m4a", "ai-media")
        }
        val draft = JSONObject().put("title", "开业宣传").put("script", "大家好，欢迎来到本店，理性购彩量力而行").put("targetPlatform", "douyin")
        // The draft JSON is passed to NativeAiMediaActivity.intent as a string.
        val screen = Robolectric.buildActivity(NativeAiMediaActivity::class.java, NativeAiMediaActivity.intent(app, draft.toString())).setup().get()
        until { screen.busyKind.isEmpty() && screen.assets.size == 2 }

        screen.click("授权")
        screen.click("同意并授权本人形象与声音")
        assertEquals("ACTIVE", server.state.aiMedia.consents.values.single().second.getString("status"))
        screen.click("档案")
        screen.click("用最新录音建声音档案")
        screen.click("用最新图片建人物档案")
        // The assertion expects the voice profile before the persona profile, the order in which
        // they were made.
        assertEquals(listOf("VOICE", "PERSONA"), server.state.aiMedia.profiles.values.map { it.second.getString("type") })

        screen.click("视频草稿")
        // The draft's title and script fill the page's only two text fields, in that order.
        assertEquals(listOf("开业宣传", draft.getString("script")), screen.window.decorView.all().filterIsInstance<EditText>().map { it.text.toString() })
        screen.click("提交预检")
        val job = server.state.aiMedia.videoJobs.values.single().second
        // The precheck leaves the job waiting for confirmation, and confirming then moves it to
        // GENERATING.
        assertEquals("READY_TO_CONFIRM", job.getString("status"))
        screen.click("确认生成")
        assertEquals("GENERATING", job.getString("status"))
        assertEquals("生成：视频生成中", screen.status.text.toString())
    }
}
