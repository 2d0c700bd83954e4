package com.elvozo.app.nativeapp

import org.json.JSONObject

// 将任务标记为已查看。
    private suspend fun NativeProfessionalMarketingActivity.viewJob(job: JSONObject) { markTaskViewed(rawJobId(job)) }
