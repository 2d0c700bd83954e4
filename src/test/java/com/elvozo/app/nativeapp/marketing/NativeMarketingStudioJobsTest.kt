/*
 * Drives NativeProfessionalMarketingActivity against one studio account in the console server.
 * studio() signs the owner in, seeds the account with a ready real profile, an image asset and an
 * uploaded voice asset, runs the test's before hook and only then builds the activity, so whatever
 * the first load must see goes into that hook. Each test then acts through the screen and its
 * dialogs and checks the outcome both in the account on the server and in the visible text.
 * View.click lays a dialog or screen out at a fixed size and clicks the nearest clickable view
 * around a content description.
 */
package com.elvozo.app.nativeapp.marketing

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeProfessionalMarketingActivity
import com.elvozo.app.nativeapp.admin.AdminConsole
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.texts
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.app.nativeapp.admin.type
import com.elvozo.app.nativeapp.marketing.PickedMedia.Companion.answerPicker
import com.elvozo.server.StudioAccount
import com.elvozo.server.StudioTask
import com.elvozo.server.User
import com.elvozo.server.studio
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * MARKETING-02..10/16 and task resume: inspiration categories and template detail, the copy plan, the studio's materials
 * sheet and uploads, person sheet and 主角是我 (with no person, a lead actor edited and deleted on 人物声音), settings
 * with background music, 人物声音 page, a cancelled task and the cached bootstrap.
 */
@RunWith(RobolectricTestRunner::class)
class NativeMarketingStudioJobsTest {
    private val console = AdminConsole()
    /**
     * Set by studio() or by the sign-in at the start of a test; account() fails with
     * UninitializedPropertyAccessException if called before that.
     */
    private lateinit var owner: User

    /**
     * Clears the stored sign-in and ChatGraph's token before the console shuts down.
     */
    @After fun stop() { AuthStore.clear(console.app); ChatGraph.onTokenCleared(); console.shutdown() }

    /**
     * getOrPut creates an empty account under the owner's id on first use, so seeding and later
     * checks share one account.
     */
    private fun account(): StudioAccount = console.server.state.studio.accounts.getOrPut(owner.id) { StudioAccount() }

    /**
     * The order is sign-in, default seeding, the before hook, then the activity, so a hook can
     * replace or clear the defaults, as realProfiles.clear() does, before the screen loads.
     */
    private fun studio(tab: String? = null, before: () -> Unit = {}): NativeProfessionalMarketingActivity {
        owner = console.user("13900000007", "店主己").also(console::signIn)
        // ChatGraph outlives a test in this process and keeps the first test's application.
        runCatching { console.server.pointApp(ChatGraph.appCtx) }
        // A READY profile with one ready asset, which the person picker and the lead actor flow
        // find by name.
        account().realProfiles += JSONObject().put("profileId", "rp-1").put("name", "店长小王").put("status", "READY")
            .put("readyAssetCount", 1).put("assets", JSONArray().put(JSONObject().put("uploadId", "up-1")))
        account().assets += JSONObject().put("id", "m-1").put("name", "门店外景").put("kind", "image").put("status", "READY")
        // The voice asset is UPLOADED rather than READY like the image.
        account().assets += JSONObject().put("id", "v-1").put("name", "店员小李的声音").put("kind", "voice").put("status", "UPLOADED")
        before()
        return Robolectric.buildActivity(NativeProfessionalMarketingActivity::class.java,
            NativeProfessionalMarketingActivity.intent(console.app, tab)).setup().get()
    }

    private fun source(studio: NativeProfessionalMarketingActivity) =
        studio.window.decorView.tree().filterIsInstance<EditText>().first { it.contentDescription == "创作内容" }

    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Each polling round re-measures and lays out this view at 1080 by 1920 before searching, so
     * children added since the last pass are laid out. Matching is by substring of the content
     * description.
     */
    private fun View.click(description: String) {
        console.until(description) {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
            tree().any { it.contentDescription?.contains(description) == true } }
        var target = tree().first { it.contentDescription?.contains(description) == true }
        // Climbs from the matched view to the nearest clickable ancestor; a view with none fails
        // the cast when it reaches the top of the tree.
        while (!target.isClickable) target = target.parent as View
        target.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun opensACategoryAndATemplateIntoCompose() {
        val studio = studio(tab = "灵感")
        console.tap(studio, "发现更多")
        // Uses the first 使用 button in the category dialog.
        dialogView().tree().filterIsInstance<Button>().first { it.text.toString() == "使用" }.performClick()
        studio.window.decorView.click("使用新店开业模板拍同款")
        assertEquals("记录新店开业的热闹场面，邀请街坊进店。", source(studio).text.toString())
    }

    @Test fun makesACopyPlanAndRetimesAnEdit() {
        val studio = studio()
        source(studio).setText("周末门店开业酬宾。进店有礼，欢迎光临！")
        // With the account's draftRevision at 7 the request is refused and the screen shows the
        // server's message.
        account().draftRevision = 7
        console.tap(studio, "生成文案")
        // The server's refusal reads as its message.
        console.shows(studio, "制作设置已在其他设备更新，请刷新")
        // Back at 0, the same request goes through and the copy plan appears.
        account().draftRevision = 0
        console.tap(studio, "生成文案")
        console.shows(studio, "口播：周末门店开业酬宾。")
        studio.window.decorView.tree().filterIsInstance<EditText>().first { it.contentDescription == "文案" }.setText("周末门店开业大酬宾。进店有礼，欢迎光临！")
        console.shows(studio, "口播：周末门店开业大酬宾。")
        // One saved edit took the revision from 0 to 1.
        assertEquals(1L, account().draftRevision)
    }

    @Test fun leadActorOpensThePersonPicker() {
        val studio = studio(tab = "灵感")
        studio.window.decorView.click("主角是我")
        dialogView().click("店长小王")
        // Picking an existing profile switches the screen to the 制作 tab.
        assertEquals("制作", studio.tab)
    }

    @Test fun createsEditsAndDeletesTheLeadActor() {
        // With no real profile, 主角是我 opens the dialog that creates a lead actor instead of the
        // picker.
        val studio = studio(tab = "灵感") { account().realProfiles.clear() }
        studio.window.decorView.click("主角是我")
        latestDialog().type("主角名称", "店主己")
        latestDialog().press()
        console.until("the actor on the server") { account().actors.size == 1 }
        console.shows(studio, "店主己 · 主角")
        studio.window.decorView.click("编辑店主己")
        // The edit dialog names its field 演员名称, not 主角名称 as in the create dialog.
        latestDialog().type("演员名称", "店主老己")
        latestDialog().press()
        console.until("the actor renamed on the server") { account().actors.single().getString("name") == "店主老己" }
        console.shows(studio, "店主老己 · 主角")
        studio.window.decorView.click("删除店主老己")
        // Confirms the delete.
        latestDialog().press()
        console.until("the actor deleted on the server") { account().actors.isEmpty() }
        console.until("the page without it") { studio.texts().none { it.contains("店主老己") } }
    }

    @Test fun anUploadStopsAtItsPresignedTarget() {
        // Installed before the screen is built.
        PickedMedia.install()
        val studio = studio()
        console.tap(studio, "素材")
        dialogView().tree().filterIsInstance<Button>().first { it.text.toString() == "上传照片或视频" }.performClick()
        console.answerPicker(studio, "clip.mp4")
        console.until("the upload prepared") { account().uploads.size == 1 }
        // The prepared upload's target address appears on screen.
        console.shows(studio, "127.0.0.1:1")
        // The upload is prepared but nothing has arrived at its target.
        assertFalse(account().uploads.values.single().getBoolean("received"))
        // Still only the two seeded assets, so preparing an upload adds no asset.
        assertEquals(2, account().assets.size)
    }

    @Test fun showsTheCachedBootstrapWhenTheServerRefuses() {
        // The first screen loads with the seeded draft source while the server still answers.
        console.shows(studio { account().draft.put("source", "周末新品到店") }, "开始创作")
        // With the owner marked deleted, the server refuses the next load.
        owner.status = "deleted"
        val again = Robolectric.buildActivity(NativeProfessionalMarketingActivity::class.java, NativeProfessionalMarketingActivity.intent(console.app)).setup().get()
        console.shows(again, "登录已失效")
        // The second screen, refused by the server, still shows the source from the first load.
        assertEquals("周末新品到店", source(again).text.toString())
    }

    @Test fun picksAPersonAndDeletesAVoice() {
        val studio = studio()
        console.tap(studio, "人物")
        dialogView().click("店长小王")
        dialogView().tree().filterIsInstance<android.widget.Button>().first { it.text.toString() == "完成" }.performClick()
        // The picked profile's id is stored in the screen's draft.
        assertEquals("rp-1", studio.draft.getString("realProfileId"))
        console.shows(studio, "本次已选择真人：店长小王")
        console.tap(studio, "人物声音")
        console.shows(studio, "店员小李的声音")
        studio.window.decorView.click("删除店员小李的声音")
        (ShadowDialog.getLatestDialog() as AlertDialog).press()
        // The voice has to be gone from the server's assets, then from the page as well.
        console.until("the voice deleted on the server") { account().assets.none { it.getString("id") == "v-1" } }
        console.until("the page without it") { studio.texts().none { it.contains("店员小李的声音") } }
    }

    @Test fun leavingTheScreenClosesTheVoiceRecordSheet() {
        // Signs in without seeding, and keeps the controller rather than the activity so the test
        // can drive the lifecycle afterwards.
        owner = console.user("13900000007", "店主己").also(console::signIn)
        runCatching { console.server.pointApp(ChatGraph.appCtx) }
        val screen = Robolectric.buildActivity(NativeProfessionalMarketingActivity::class.java,
            NativeProfessionalMarketingActivity.intent(console.app)).setup()
        console.tap(screen.get(), "人物声音")
        console.tap(screen.get(), "录制声音")
        val sheet = ShadowDialog.getLatestDialog()
        // Pauses, stops and destroys the screen while the record sheet is open.
        screen.pause().stop().destroy()
        assertFalse(sheet.isShowing)
    }

    @Test fun selectsAndDeletesAMaterial() {
        val studio = studio()
        console.tap(studio, "素材")
        val sheet = ShadowDialog.getLatestDialog() as Dialog
        sheet.window!!.decorView.click("门店外景")
        sheet.window!!.decorView.tree().filterIsInstance<android.widget.Button>().first { it.text.toString() == "完成选择" }.performClick()
        // The picked material's id is stored first in the draft's materialIds.
        assertEquals("m-1", studio.draft.getJSONArray("materialIds").getString(0))
        console.tap(studio, "素材")
        dialogView().click("管理门店外景")
        (ShadowDialog.getLatestDialog() as AlertDialog).press()
        console.until("the material deleted on the server") { account().assets.none { it.getString("id") == "m-1" } }
        // Deleting the material also removes its id from the server's draft.
        assertEquals(0, account().draft.getJSONArray("materialIds").length())
    }

    @Test fun resumesACancelledTask() {
        val request = JSONObject().put("settings", JSONObject().put("source", "周末新品到店"))
        lateinit var task: StudioTask
        val studio = studio(tab = "任务") {
            // Assigned inside the hook, which runs before the activity is built, so task is set by
            // the time it is read below.
            task = StudioTask("pm-9", owner.id, "r-9", request, console.server.state.now()).also { it.cancelled = true }
            console.server.state.studio.tasks[task.id] = task
        }
        studio.window.decorView.click("周末新品到店")
        console.tap(studio, "继续生成")
        console.until("the task running again") { !task.cancelled }
        // Both the task on the server and the first job in the screen's bootstrap must be out of
        // the cancelled state.
        console.until("the resumed task") { studio.boot!!.getJSONArray("jobs").getJSONObject(0).getString("status") != "cancelled" }
        assertFalse(studio.texts().any { it.contains("任务已取消") })
    }

    @Test fun deletesMyMusicAndPicksALibraryTrack() {
        val studio = studio {
            // Seeds one uploaded track and a draft whose background music uses it, so the settings
            // open with that track selected.
            account().bgmAssets += JSONObject().put("id", "b-1").put("name", "店歌").put("duration", 20)
            account().draft.put("bgm", JSONObject().put("mode", "UPLOAD").put("assetId", "b-1").put("volume", "LIGHT"))
        }
        console.tap(studio, "制作设置")
        val settings = dialogView()
        settings.click("背景音乐，当前店歌")
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        sheet.window!!.decorView.tree().filterIsInstance<android.widget.Button>().first { it.text.toString() == "我的音乐" }.performClick()
        val list = sheet.window!!.decorView.tree().filterIsInstance<android.widget.ListView>().first()
        // Long-pressing the first row through the listener deletes that track.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        console.until("my music deleted on the server") { account().bgmAssets.isEmpty() }
        // Once the track is deleted, the settings fall back to no background music.
        console.until("the selection reset") { settings.tree().any { it.contentDescription?.contains("当前不添加") == true } }
        sheet.window!!.decorView.tree().filterIsInstance<android.widget.EditText>().first { it.contentDescription == "搜索音乐" }.setText("温暖")
        sheet.window!!.decorView.tree().filterIsInstance<android.widget.Button>().first { it.text.toString() == "曲库" }.performClick()
        // The same ListView now holds the library results for 温暖: exactly one track.
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        console.until("the track chosen") { settings.tree().any { it.contentDescription?.contains("当前温暖午后") == true } }
        settings.tree().filterIsInstance<android.widget.Button>().first { it.text.toString() == "完成设置" }.performClick()
        // Finishing the settings writes the chosen library track's id into the draft.
        assertEquals("bgm-warm-1", studio.draft.getJSONObject("bgm").getString("trackId"))
    }

    @Test fun showsMyAccountOnMine() {
        val studio = studio(tab = "我的") { owner.elvozoId = "ES1007" }
        // The 我的 tab shows the owner's name with the ID set in the hook.
        console.shows(studio, "店主己 · 彩枢号 ES1007")
    }

    @Test fun startsThePersonCheckForAPhoto() {
        val studio = studio {
            account().assets += JSONObject().put("id", "pp-1").put("name", "店长照片").put("kind", "portrait").put("status", "UPLOADED")
        }
        console.tap(studio, "人物声音")
        console.tap(studio, "去认证")
        console.until("the verification page") { shadowOf(studio).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(studio).nextStartedActivity.action)
        // single requires exactly one profile built on the portrait asset, and it must be
        // AUTH_IN_PROGRESS once the check has started.
        val profile = account().realProfiles.single { it.getJSONArray("assets").getJSONObject(0).getString("uploadId") == "pp-1" }
        assertEquals("AUTH_IN_PROGRESS", profile.getString("status"))
        console.shows(studio, "认证进行中")
    }
}
