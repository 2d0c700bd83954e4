/*
 * Validates and packages sports lottery recommendation drafts of the "jingcai" kind. The plays and
 * passes catalogues and options() define which plays, pass types and selection keys are allowed.
 * rules() checks a match list against those catalogues and returns a copy. describe() renders such
 * a rule object as text. payload() checks the issue, title, content and start time, runs rules(),
 * and builds the JSON object to publish.
 */
package com.elvozo.app.nativeapp

import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.absoluteValue
import org.json.JSONArray
import org.json.JSONObject

object NativeRecommendationSportsDraft {
    /**
     * Insertion order is kept, so definitions() lists plays in this order and then appends the
     * mixed entry.
     */
    val plays = linkedMapOf("spf" to "胜平负","rqspf" to "让球胜平负","score" to "比分","goals" to "总进球","halfFull" to "半全场","sf" to "篮球胜负","rfsf" to "让分胜负","dxf" to "大小分")

    /**
     * rules() accepts "单关" for any match count; every other entry must start with the exact match
     * count before 串.
     */
    val passes = listOf("单关","2串1","3串1","3串3","3串4","4串1","4串4","4串5","4串6","4串11","5串1","5串5","5串6","5串10","5串16","5串20","5串26","6串1","6串6","6串7","6串15","6串20","6串22","6串35","6串42","6串50","6串57","7串1","7串7","7串8","7串21","7串35","7串120","8串1","8串8","8串9","8串28","8串56","8串70","8串247")

    fun definitions() = JSONArray(plays.map { (id,name)-> JSONObject().put("id",id).put("name",name).put("kind","jingcai") } + JSONObject().put("id","mixed").put("name","混合过关").put("kind","jingcai"))

    /**
     * Unknown plays throw, so every caller fails on a bad playKey. goals gives the keys "0" to "6"
     * plus "7+", and halfFull crosses the three results into nine keys such as "win-draw" with the
     * label "胜平".
     */
    fun options(play:String) = when(play){
        "spf","rqspf"->linkedMapOf("win" to "胜","draw" to "平","lose" to "负")
        "score"->linkedMapOf(*listOf("1-0","2-0","2-1","3-0","3-1","3-2","4-0","4-1","4-2","5-0","5-1","5-2","0-0","1-1","2-2","3-3","0-1","0-2","1-2","0-3","1-3","2-3","0-4","1-4","2-4","0-5","1-5","2-5").map{it to it.replace('-',':')}.toTypedArray(),"winOther" to "胜其他","drawOther" to "平其他","loseOther" to "负其他")
        "goals"->linkedMapOf(*(0..6).map{it.toString() to "${it}球"}.toTypedArray(),"7+" to "7球及以上")
        "halfFull"->linkedMapOf(*listOf("win" to "胜","draw" to "平","lose" to "负").flatMap{(hk,hn)->listOf("win" to "胜","draw" to "平","lose" to "负").map{(fk,fn)->"$hk-$fk" to "$hn$fn"}}.toTypedArray())
        "sf"->linkedMapOf("homeWin" to "主胜","awayWin" to "客胜")
        "rfsf"->linkedMapOf("homeWin" to "主胜","awayWin" to "客胜")
        "dxf"->linkedMapOf("over" to "大分","under" to "小分")
        else->throw IllegalArgumentException("竞彩玩法无效")
    }

    /**
     * Any key outside the three basketball plays counts as football, including unknown keys.
     */
    fun sport(play:String)=if(play in listOf("sf","rfsf","dxf")) "basketball" else "football"

    /**
     * Writes the pass type (empty if absent) on the first line, then one line per match: id, play
     * name, joined selection labels and the line value if present. An unknown selection key gives
     * an empty label.
     */
    fun describe(rules:JSONObject):String{
        val m=rules.getJSONArray("matches")
        return rules.optString("passType")+"\n"+(0 until m.length()).joinToString("\n"){i->
            val r=m.getJSONObject(i);val p=r.getString("playKey");val s=r.getJSONArray("selectionKeys")
            r.getString("matchId")+" · "+plays[p]+" · "+(0 until s.length()).joinToString("、"){k->options(p)[s.getString(k)].orEmpty()}+(if(r.has("line")) "（分值${r.get("line")}）" else "")
        }
    }

    fun rules(input:JSONObject):JSONObject{
        if(input.getString("ruleType")!="jingcai") throw IllegalArgumentException("竞彩规则无效")
        val m=input.getJSONArray("matches");if(m.length() !in 1..100) throw IllegalArgumentException("请添加1至100场赛事")
        val ids=LinkedHashSet<String>();val pairs=LinkedHashSet<String>()
        for(i in 0 until m.length()){
            val r=m.getJSONObject(i);val id=r.getString("matchId").trim();val p=r.getString("playKey")
            // Ids are trimmed and must be 1 to 80 characters long.
            if(id.isEmpty()||id.length>80||!pairs.add("$id/$p")) throw IllegalArgumentException("赛事编号不能为空，同场玩法不能重复")
            // A repeated match id is rejected even when its play differs, so each match appears
            // once.
            if(!ids.add(id)) throw IllegalArgumentException("同一推荐不能重复添加同场赛事，请合并同场选项")
            // A missing sport defaults to the play's own sport and passes.
            if(r.optString("sport",sport(p))!=sport(p)) throw IllegalArgumentException("类别与玩法不一致")
            val s=r.getJSONArray("selectionKeys");val values=(0 until s.length()).map{s.getString(it)}
            if(values.isEmpty()||values.distinct().size!=values.size||values.any{it !in options(p)}) throw IllegalArgumentException("赛事选项缺失或不匹配")
            // The negated comparison also rejects NaN.
            if(p in listOf("rqspf","rfsf","dxf") && (r.opt("line") !is Number || !(r.getDouble("line").absoluteValue<=1000.0))) throw IllegalArgumentException("请填写让球、让分或大小分分值")
        }
        val p=input.optString("passType","单关")
        val count=ids.size
        // The count is the number of distinct ids. Three matches with "3串4" pass; "4串1" with three
        // matches fails.
        if(p !in passes || (p!="单关" && p.substringBefore('串').toInt()!=count)) throw IllegalArgumentException("过关方式与赛事数量不一致")
        // The copy is a deep copy made by re-parsing, and passType is not filled in when absent.
        return JSONObject(input.toString())
    }

    fun payload(issue:String,title:String,content:String,playName:String,rules:JSONObject,start:String):JSONObject{
        if(!Regex("[A-Za-z0-9_-]{1,40}").matches(issue)) throw IllegalArgumentException("请填写本次竞彩期号或赛事日期编号")
        if(playName !in plays.values && playName !="混合过关") throw IllegalArgumentException("请选择有效竞彩玩法")
        if(title.trim().length !in 1..80 || content.trim().length !in 1..8000) throw IllegalArgumentException("请填写标题与推荐说明")
        val safeRules=rules(rules)
        // Needs an ISO date-time with an offset; any parse failure becomes an
        // IllegalArgumentException.
        val startAt=try{OffsetDateTime.parse(start).toInstant()}catch(e:Exception){throw IllegalArgumentException("请选择最早赛事开始时间")}
        // The start must be strictly more than 600 seconds away; exactly ten minutes is rejected.
        if(!startAt.minusSeconds(600).isAfter(Instant.now())) throw IllegalArgumentException("赛事已开始或不足10分钟，请重新选择")
        // This local plays shadows the object field, which is why the next line qualifies it.
        val arr=safeRules.getJSONArray("matches");val plays=(0 until arr.length()).map{arr.getJSONObject(it).getString("playKey")}.distinct()
        // playName is only validated; the stored playKey comes from the matches, and sport comes
        // from the first match.
        return JSONObject().put("lottery","jc").put("issue",issue).put("title",title.trim()).put("content",content.trim()).put("numbers","")
            .put("playKey",if(plays.size==1) NativeRecommendationSportsDraft.plays.getValue(plays.single()) else "混合过关")
            .put("selectionRules",safeRules).put("sport",arr.getJSONObject(0).let{it.optString("sport",sport(it.getString("playKey")))})
            .put("eventStartAt",start).put("priceCoins",0).put("requiredHits",1).put("publicationConfirmed",true)
    }
}
