/*
 * Passes path, method and body unchanged to api.call; its exceptions reach the caller.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

/**
 * 用户确认后发送目标写请求。
 */
internal suspend fun NativeAdminActivity.sendConfirmed(path:String,method:String,body:JSONObject){
    api.call(path,method,body)
}
