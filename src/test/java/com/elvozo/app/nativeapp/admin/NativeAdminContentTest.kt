/*
 * Drives the admin console's content screens end to end. Each test signs an admin in through
 * AdminConsole and, where a screen needs something to act on, seeds data straight into the server
 * replacement's state. It then taps through lists, cards and dialogs and polls the stored objects
 * with until, because saves finish asynchronously. Most assertions read the server state; shows
 * checks the text of a reloaded screen.
 */
package com.elvozo.app.nativeapp.admin

import com.elvozo.server.addDouyinVideo
import com.elvozo.server.admin
import com.elvozo.server.submitMerchantVerification
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Merchant review, service configuration, ads, templates, Douyin videos, professional and learning content (ADMIN-08..14). */
@RunWith(RobolectricTestRunner::class)
class NativeAdminContentTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own console and
     * server state, and tearDown shuts that console down afterwards.
     */
    private val console = AdminConsole()

    @After fun tearDown() = console.shutdown()

    @Test fun approvingAMerchantApplicationOpensItsStore() {
        console.signInAdmin()
        val applicant = console.user("13800000011", "己")
        // Seven named documents of three bytes each are submitted directly to the server state,
        // which gives the review screen a pending application to open.
        val files = listOf("identity", "license", "portrait", "interior", "storefront", "terminal", "video").associateWith { byteArrayOf(1, 2, 3) }
        val application = console.server.state.submitMerchantVerification(applicant.id, JSONObject().put("storeName", "己的彩票店"), files)
        val list = console.start()
        console.tap(list, "店主认证")
        // The card is matched by the applicant's name and the store name, joined with a dot.
        console.tap(list, "查看资料并审核", card = "己 · 己的彩票店")
        val detail = console.opened(list)
        console.tap(detail, "通过并开通门店")
        // Confirms the approval prompt; the status is then polled because the request completes
        // asynchronously.
        latestDialog().press()
        console.until("approved") { application.status == "approved" }
        // single fails if the approval created no store, or more than one, for this owner.
        assertEquals("己的彩票店", console.server.state.stores.values.single { it.ownerId == applicant.id }.name)
        console.shows(detail, "该申请已处理（已通过）")
    }

    @Test fun changedEditionShowsAfterTheReload() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "服务配置")
        console.shows(activity, "当前平台版本：双彩版")
        console.tap(activity, "修改全站开通版本")
        // After the dialog is pressed, the reloaded line must name the newly chosen edition
        // instead of the starting one.
        console.dialogWith("开通版本").apply { choose("开通版本", "体彩版") }.press()
        console.shows(activity, "当前平台版本：体彩版")
    }

    @Test fun savedAiConfigurationPassesTheConnectionTest() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "服务配置")
        console.tap(activity, "配置在线AI连续对话")
        console.dialogWith("API地址").apply {
            // The API address points at the test server's own /ai route, so the later connection
            // test is answered by the server replacement.
            check("启用在线AI"); type("API地址", console.server.origin + "/ai"); type("模型名称", "chat-lite"); type("API密钥（留空保留）", "key-1")
        }.press()
        console.until("saved") { console.server.state.admin.aiKey == "key-1" }
        console.tap(activity, "测试AI连接")
        // The success toast must carry the saved model name after its prefix.
        console.until("tested") { console.toasts().any { it.startsWith("连接成功 · chat-lite") } }
    }

    @Test fun advertisementKeepsItsColourRuleAndSaves() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "广告位置")
        console.tap(activity, "查看详情", card = "首页横幅")
        console.tap(activity, "编辑广告内容与样式")
        console.dialogWith("广告文字").apply { type("广告文字", "新店开业"); type("字体颜色（#RRGGBB）", "red") }.press()
        // A colour that is not # plus six hex digits is refused with a toast and the dialog stays
        // open, which is why latestDialog is used again to correct it.
        console.until("refused") { "颜色须填写#加六位十六进制值" in console.toasts() }
        latestDialog().apply { type("字体颜色（#RRGGBB）", "#ffcc00") }.press()
        // The 首页横幅 card is stored under home-banner; this object is polled as the server updates
        // it.
        val slot = console.server.state.admin.advertisements.getValue("home-banner")
        console.until("saved") { slot.getString("text") == "新店开业" }
        assertEquals("#ffcc00", slot.getString("fontColor"))
    }

    @Test fun uploadsAVideoTemplateWithItsCover() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "视频模板")
        console.tap(activity, "上传新视频模板")
        // The name has a double space and an extension, while the stored name expected below has
        // one space and no extension. The 3000 bytes follow a repeating pattern, so the byte
        // comparison would catch reordering.
        val video = File(activity.cacheDir, "开业  视频.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        console.pick(activity, video)
        console.dialogWith("分类").apply { choose("分类", "锦鲤") }.press()
        console.until("uploaded and cleaned up") {
            // Waits for the template to be saved and for the temporary native-admin- copies in the
            // cache directory to be removed.
            console.server.state.admin.templates.isNotEmpty() && activity.cacheDir.listFiles()!!.none { it.name.startsWith("native-admin-") }
        }
        val template = console.server.state.admin.templates.values.single()
        assertEquals("开业 视频", template.getString("name"))
        // The 锦鲤 label is stored as koi.
        assertEquals("koi", template.getString("category"))
        assertArrayEquals(video.readBytes(), console.server.state.admin.templateFiles.getValue(template.getLong("id")))
    }

    @Test fun withdrawsADouyinSourceVideo() {
        console.signInAdmin()
        // The returned object is the server's own record, so polling its status sees the
        // withdrawal.
        val video = console.server.state.addDouyinVideo("财神到", "作者甲", byteArrayOf(1, 2, 3))
        val activity = console.start()
        console.tap(activity, "抖音素材")
        console.tap(activity, "查看详情", card = "财神到")
        console.tap(activity, "下架素材")
        latestDialog().press()
        console.until("withdrawn") { video.getString("status") == "WITHDRAWN" }
    }

    @Test fun addsAKnowledgeEntry() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "知识与资讯")
        console.tap(activity, "新增知识条目")
        console.dialogWith("标题").apply {
            type("标题", "双色球基本规则"); type("摘要", "红球与蓝球的选号方式"); type("来源名称", "玩法说明")
            // Keywords are typed comma-separated and must come back as a two-element JSON array.
            type("规则版本", "2024"); type("关键词（逗号分隔）", "红球,蓝球"); type("知识正文（至少20字）", "双色球每注从33个红球中选6个号码，并从16个蓝球中选1个号码。")
        }.press()
        console.until("saved") { console.server.state.admin.knowledge.isNotEmpty() }
        val entry = console.server.state.admin.knowledge.values.single()
        assertEquals(listOf("红球", "蓝球"), (0 until entry.getJSONArray("keywords").length()).map { entry.getJSONArray("keywords").getString(it) })
        console.shows(activity, "双色球基本规则")
    }

    @Test fun createsAVideoCourseAndUploadsItsVideoInParts() {
        console.signInAdmin()
        // With both limits at 1000 bytes, the 2500-byte lesson below is sent in parts of 1000,
        // 1000 and 500, hence the three plan entries.
        console.server.state.admin.multipartThresholdBytes = 1000
        console.server.state.admin.partSizeBytes = 1000
        val list = console.start()
        console.tap(list, "文章与课程")
        console.tap(list, "新建文章或课程")
        console.dialogWith("标题（至少2字）").apply { type("标题（至少2字）", "走势图入门"); type("简介", "看懂基本走势"); type("正文（至少10字）", "本课讲解如何阅读基本走势图。") }.press()
        val item = console.opened(list)
        val video = File(item.cacheDir, "lesson.mp4").apply { writeBytes(ByteArray(2500) { (it % 7).toByte() }) }
        console.tap(item, "选择并上传课程视频（最大500MB）")
        console.pick(item, video)
        val product = console.server.state.admin.products.values.single()
        // videoAssetId stays empty until the upload completes and binds the asset.
        console.until("video bound") { product.getString("videoAssetId").isNotEmpty() }
        val asset = console.server.state.admin.assets.getValue(product.getString("videoAssetId"))
        assertEquals(3, asset.plan.size)
        // The reassembled parts must equal the original file byte for byte.
        assertArrayEquals(video.readBytes(), asset.bytes)
    }
}
