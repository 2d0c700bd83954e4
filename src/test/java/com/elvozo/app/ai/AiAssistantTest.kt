/*
 * Robolectric tests that drive NativeAiActivity against an in-process ElvozoServer as a signed-in
 * user, covering streamed replies, history and favourites, image and voice attachments, stopping a
 * reply, commands that open other screens, and payment-locked recommendations. Each test gets a
 * new server and account from signIn, opens the screen with open and then waits with until, which
 * polls a condition while idling the main looper so that work posted back to the main thread can
 * run. Buttons and fields are found by walking the window's view tree and matching labels, and
 * stop clears the stored sign-in before shutting the server down.
 */
package com.elvozo.app.ai

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.NativeAiActivity
import com.elvozo.app.nativeapp.NativeAiMediaActivity
import com.elvozo.app.nativeapp.NativeGroupBuyActivity
import com.elvozo.app.nativeapp.NativeLotteryActivity
import com.elvozo.server.ElvozoServer
import com.elvozo.server.ai
import com.elvozo.server.aiMedia
import com.elvozo.server.lottery
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AI: the assistant screen against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * state.
     */
    private val server = ElvozoServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The signed-in account's id, used to read that account's conversation and favourites from
     * server state.
     */
    private var userId = 0L

    @Before fun signIn() {
        server.pointApp(app)
        // ChatGraph outlives a test in this process and keeps the first test's application.
        runCatching { server.pointApp(ChatGraph.appCtx) }
        // The account is created on the server and its session saved locally, so the screen opens
        // already signed in.
        val user = server.state.createUser("13800000001", "secret123", "Alice")
        userId = user.id
        AuthStore.save(app, server.state.createSession(user), user.id, user.displayName)
    }

    @After fun stop() {
        // Clearing only happens if a token is still stored, and ChatGraph is told about it because
        // it is shared across tests in this process.
        if (AuthStore.token() != null) { AuthStore.clear(app); ChatGraph.onTokenCleared() }
        server.shutdown()
    }

    /**
     * Checks done every 10 ms and idles the main looper between checks; it fails with "timed out"
     * once 15 seconds have passed.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Depth-first list of a view and all its descendants, with each parent placed before its
     * children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun View.buttons(): List<Button> = all().filterIsInstance<Button>()

    /**
     * Takes the last visible button in tree order with exactly this label, so when several buttons
     * match, the one furthest down is clicked.
     */
    private fun NativeAiActivity.click(text: String) =
        window.decorView.buttons().last { it.text == text && it.visibility == View.VISIBLE }.performClick()

    /**
     * The first EditText in the tree is treated as the composer.
     */
    private fun NativeAiActivity.input() = window.decorView.all().filterIsInstance<EditText>().first()

    private fun NativeAiActivity.ask(question: String) {
        input().setText(question)
        click("发送")
    }

    /**
     * setup runs the activity through create, start and resume, and the test then waits until the
     * session reports it is ready.
     */
    private fun open(): NativeAiActivity = Robolectric.buildActivity(NativeAiActivity::class.java).setup().get().also { screen ->
        until { screen.session.ready }
    }

    @Test fun questionGetsStreamedReplyKeptInHistoryAndFavourites() {
        val screen = open()
        val latest = server.state.lottery.games.getValue("fc3d").draws.last()
        screen.ask("   ")
        assertTrue("an empty question is not sent", screen.session.messages.isEmpty())
        screen.ask("福彩3D最近开了什么号")
        // Two messages means the question plus the finished assistant reply.
        until { !screen.session.busy && screen.session.messages.size == 2 }
        val reply = screen.session.messages.last()
        // The reply must name the latest fc3d period and its values joined by spaces, e.g. values
        // 1, 2, 3 appear as "1 2 3".
        assertTrue(reply.content, reply.content.contains("第${latest.period}期") && reply.content.contains(latest.values.joinToString(" ")))
        // On the server this account has exactly one user turn followed by one assistant turn.
        assertEquals(listOf("user", "assistant"), server.state.ai.conversations.getValue(userId).map { it.role })
        screen.click("查看福彩3D开奖")
        // The reply's button has to start NativeLotteryActivity.
        until { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(NativeLotteryActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)

        screen.click("收藏")
        // Waits both for the favourite to exist on the server and for the button to change to
        // "取消收藏".
        until { server.state.ai.favorites.isNotEmpty() && !screen.window.decorView.buttons().none { it.text == "取消收藏" } }
        screen.click("取消收藏")
        until { server.state.ai.favorites.isEmpty() && screen.window.decorView.buttons().none { it.text == "取消收藏" } }

        // A new screen restores the conversation from the account's history.
        AuthStore.init(app)
        // The local history store is cleared, so the restored reply can only come from the server.
        app.getSharedPreferences("native-ai-history", 0).edit().clear().commit()
        val again = open()
        assertEquals(reply.content, again.session.messages.last().content)
    }

    @Test fun pickedImageIsUploadedAndSentWithTheQuestion() {
        val screen = open()
        // A blank 40 by 30 bitmap is compressed to JPEG to give real image bytes for the upload.
        val image = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val uri = android.net.Uri.parse("content://media.test/photo.jpg")
        // The content resolver serves those bytes for the URI that the picker result will return.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { java.io.ByteArrayInputStream(image) }
        screen.click("图片")
        // Answers the intent that the "图片" button started with RESULT_OK and the image URI.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        // Waits until the upload has either produced an asset id or an error and has stopped
        // loading; the next line requires that there was no error.
        until { (screen.pendingAssetId != null || screen.attachmentError != null) && !screen.attachmentLoading }
        assertNull(screen.attachmentError)
        screen.ask("这张票能中奖吗")
        until { !screen.session.busy && screen.session.messages.size == 2 }
        // The server must hold exactly one asset; its JSON is the second part of the stored pair.
        val asset = server.state.aiMedia.assets.values.single().second
        assertEquals(asset.getString("id"), screen.session.messages.first().assetId)
        // The size the server records has to equal the JPEG's byte count.
        assertEquals(image.size, asset.getInt("size"))
        assertTrue(screen.session.messages.last().content.contains("这张票能中奖吗"))
    }

    @Test fun recordedQuestionIsTranscribedIntoTheComposer() {
        val screen = open()
        // Grants the microphone permission before the voice button is tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Text already in the composer, so the test can check that the transcript is added after
        // it on a new line.
        screen.input().setText("问：")
        screen.click("语音")
        // The microphone's recording; the server's recognizer stand-in reads audio bytes as UTF-8 text.
        val recording = com.elvozo.app.chat.audio.VoiceRecorder::class.java.getDeclaredField("outFile")
            .apply { isAccessible = true }.get(screen.recorder) as java.io.File
        // The transcript text is written into the recorder's output file.
        recording.writeText("双色球下期推荐几号")
        Thread.sleep(1_100)
        // Just over a second passes both on the wall clock and on the main looper before recording
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1_100))
        screen.click("结束录音")
        // Waits for transcription to finish and for a dialog to show; its positive button accepts
        // the text.
        until { !screen.voiceBusy && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The result is the earlier composer text, a newline, then the transcript.
        assertEquals("问：\n双色球下期推荐几号", screen.input().text.toString())
        assertEquals("voice", server.state.aiMedia.assets.values.single().second.getString("purpose"))
        // The recording file is gone once the transcript has been accepted.
        assertTrue("the recording is deleted", !recording.exists())
    }

    /**
     * Records the reply's text each time the session tells the screen of a change (once per streamed event), then
     * lets the screen render it; [onChange] sees the fragments shown so far (the waiting status left out).
     */
    private fun NativeAiActivity.recordReply(onChange: (List<String>) -> Unit = {}): List<String> {
        val shown = mutableListOf<String>()
        // The screen's own observer is kept so that rendering still runs after each recorded
        // change.
        val render = session.observer
        session.observer = {
            session.messages.lastOrNull { it.role == "assistant" }?.content
                ?.takeIf { it.isNotEmpty() && !it.startsWith("正在") && it != shown.lastOrNull() }?.let { shown += it; onChange(shown) }
            render?.invoke()
        }
        // The list fills in later as events arrive, so callers read it after the reply has ended.
        return shown
    }

    private fun NativeAiActivity.texts() = window.decorView.all().filterIsInstance<android.widget.TextView>().map { it.text.toString() }

    @Test fun streamedReplyGrowsFragmentByFragmentInAUsableComposer() {
        val screen = open()
        assertTrue("the input has the composer's width", screen.input().width > screen.window.decorView.width / 2)
        val shown = screen.recordReply()
        screen.ask("双色球最近开了什么号")
        until { !screen.session.busy && screen.session.messages.size == 2 }
        // More than two distinct texts shows that the reply arrived in several steps rather than
        // all at once.
        assertTrue(shown.toString(), shown.size > 2)
        // Each text must extend the one before it, e.g. "A" then "AB", and never shrink or replace
        // it.
        shown.zipWithNext().forEach { (before, after) -> assertTrue("$before, then $after", after.startsWith(before) && after.length > before.length) }
        // The last text shown equals the assistant turn the server stored.
        assertEquals(server.state.ai.conversations.getValue(userId).last().content, shown.last())
    }

    @Test fun stopKeepsWhatHadArrived() {
        val screen = open()
        var kept = emptyList<String>()
        // Stopped the moment the second fragment is shown, before the session handles the next event.
        screen.recordReply { shown -> if (shown.size == 2 && kept.isEmpty()) { kept = shown.toList(); screen.click("停止") } }
        screen.ask("双色球最近开了什么号")
        until { kept.isNotEmpty() && !screen.session.busy }
        val reply = screen.session.messages.last()
        assertTrue(reply.interrupted)
        // The interrupted reply keeps exactly the second fragment, the one shown when stop was
        // tapped.
        assertEquals(kept[1], reply.content)
        assertTrue(kept.toString(), kept[1].startsWith(kept[0]) && kept[1].length > kept[0].length)
        // The screen shows both the kept text and the "（已停止）" marker.
        assertTrue(screen.texts().containsAll(listOf(kept[1], "（已停止）")))
        // After the stop, the server's conversation holds only the user turn.
        assertEquals(listOf("user"), server.state.ai.conversations.getValue(userId).map { it.role })
    }

    @Test fun businessCommandsOpenTheirDraftOrWaitForConfirmation() {
        val screen = open()
        screen.ask("帮我发起合买双色球")
        // A group-buy request starts NativeGroupBuyActivity straight away, with a JSON draft whose
        // lottery is "ssq".
        until { shadowOf(screen).peekNextStartedActivity() != null }
        val draft = shadowOf(screen).nextStartedActivity
        assertEquals(NativeGroupBuyActivity::class.java.name, draft.component?.className)
        assertEquals("ssq", JSONObject(draft.getStringExtra("group_buy_draft")!!).getString("lottery"))
        // Each command waits for the session to go idle before the next question is asked.
        until { !screen.session.busy }
        screen.ask("帮我打开视频草稿 脚本：欢迎来到本店")
        until { shadowOf(screen).peekNextStartedActivity() != null }
        val studio = shadowOf(screen).nextStartedActivity
        assertEquals(NativeAiMediaActivity::class.java.name, studio.component?.className)
        // The draft's script is the text that follows "脚本：" in the question.
        assertEquals("欢迎来到本店", JSONObject(studio.getStringExtra("ai_media_draft")!!).getString("script"))
        until { !screen.session.busy }

        screen.ask("帮我生成视频：大家好")
        // A video request does not run at once: it sets session.pending and waits for "确认".
        until { screen.session.pending != null && !screen.session.busy }
        screen.click("确认")
        // Confirming creates the job on the server and clears the pending command.
        until { server.state.ai.videoJobs.isNotEmpty() && !screen.session.busy }
        assertNull(screen.session.pending)
        // The card JSON is captured here and checked again later, so the screen has to update this
        // same object in place.
        val card = screen.session.messages.last().cards!!.getJSONObject(0)
        assertEquals(server.state.ai.videoJobs.keys.single(), card.getString("jobId"))
        // A new job's card starts at 0%.
        assertEquals("视频生成中 0%", card.getString("title"))
        // Once the render is done on the server, tapping the card reads the job again.
        server.state.ai.videoJobs.values.single().put("status", "complete").put("progress", 100)
        screen.click("视频生成中 0%")
        until { card.getString("title") == "视频已完成" && !screen.videoSyncing }
    }

    /**
     * The payment offer appears first; the server's channel fails, which leaves a no-charge notice
     * and nothing unlocked.
     */
    @Test fun recommendationStaysLockedWhileUnpaid() {
        val screen = open()
        screen.ask("给我推荐双色球号码")
        until { screen.session.recommendationPayment != null && !screen.session.busy }
        screen.click("支付宝支付 1.00元")
        until { !screen.session.busy }
        assertEquals("支付通道暂不可用，未扣款", screen.session.notice)
        assertNull(screen.session.unlockedRecommendations)
    }

    @Test fun questionAskedWhileAPaymentRunsIsSentWhenItEnds() {
        val screen = open()
        screen.ask("给我推荐双色球号码")
        until { screen.session.recommendationPayment != null && !screen.session.busy }
        screen.click("支付宝支付 1.00元")
        // The session is busy right after the tap, so the next question is asked while the payment
        // is still running.
        assertTrue(screen.session.busy)
        screen.ask("福彩3D最近开了什么号")
        until { !screen.session.busy }
        // Once the session is idle, no message may still be pending.
        assertTrue("the question is not left pending", screen.session.messages.none { it.pending })
        // The server's last user turn is the queued question, which shows it was sent after the
        // payment ended.
        assertEquals("福彩3D最近开了什么号", server.state.ai.conversations.getValue(userId).last { it.role == "user" }.content)
    }
}
