/*
 * Runs a write and reports its outcome, always clearing busy and restoring the refresh button
 * afterwards.
 */
package com.elvozo.app.nativeapp.admin

import android.widget.Button
import java.util.concurrent.CancellationException

internal suspend fun NativeAdminActivity.runWrite(work:suspend ()->Unit,version:Long,cancel:Button){
    var done=false
    try{
        work();done=true
        // A success message appears only if version still equals revision.
        if(resumed&&api.current()&&version==revision){closeDialogs();toast("操作已完成")}
    }catch(e:CancellationException){throw e}
    catch(e:Exception){
        if(resumed&&api.current()){
            if(NativeAdminAccess.isSessionExpired(e))deny(e.message?:"管理员授权已失效")
            else toast(e.message?:"操作结果未确认，请刷新核对")
        }
    }finally{
        busy=false;body.removeView(cancel);topAction.text="刷新";topAction.isEnabled=true
        // done stays false when work throws, so only successes reload.
        if(done&&resumed&&api.current())reload()
    }
}
