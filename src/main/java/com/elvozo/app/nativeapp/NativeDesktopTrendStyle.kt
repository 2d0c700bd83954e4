/*
 * Holds the line colour, text colour, stroke width, font key and text size for trend annotations.
 * It round-trips these values through JSON and maps the font key to an Android Typeface.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Typeface
import org.json.JSONObject

data class NativeDesktopTrendStyle(
    val lineColor:String="#BA3248", val textColor:String="#BA3248", val width:Int=2,
    val font:String="Microsoft YaHei", val size:Int=14){
    fun json()=JSONObject().put("lineColor",lineColor).put("textColor",textColor)
        .put("width",width).put("font",font).put("size",size)
    /**
     * Only KaiTi loads a bundled asset font. Any other unmatched key, including the default
     * Microsoft YaHei, falls back to sans-serif-medium.
     */
    fun typeface(context:Context) = when(font){
        "SimHei"->Typeface.create("sans-serif",Typeface.BOLD); "SimSun"->Typeface.create("serif",Typeface.NORMAL)
        "Arial"->Typeface.create("sans-serif",Typeface.NORMAL)
        "KaiTi"->Typeface.createFromAsset(context.assets,"fonts/LXGWWenKaiLite-Regular.ttf")
        else->Typeface.create("sans-serif-medium",Typeface.NORMAL)
    }
    companion object{
        val fonts=listOf("Microsoft YaHei" to "微软雅黑","SimHei" to "黑体","SimSun" to "宋体","KaiTi" to "楷体","Arial" to "Arial")
        /**
         * A missing key throws before validation runs. Values that parse are then rejected unless
         * both colours are #RRGGBB, width is 1, 2, 3 or 5, the font is listed in fonts, and size
         * is within 8..120.
         */
        fun decode(j:JSONObject)=NativeDesktopTrendStyle(j.getString("lineColor"),j.getString("textColor"),
            j.getInt("width"),j.getString("font"),j.getInt("size")).also{ s->
            require(Regex("#[0-9a-fA-F]{6}").matches(s.lineColor)&&Regex("#[0-9a-fA-F]{6}").matches(s.textColor)){"标注颜色无效"}
            require(s.width in listOf(1,2,3,5)&&s.font in fonts.map{it.first}&&s.size in 8..120){"标注样式无效"}}
    }
}
