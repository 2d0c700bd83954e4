/*
 * Turns pasted text into complete 3- to 5-digit numbers and expands them into a sorted bet set.
 * parse converts full-width digits, pulls tokens from each line and drops duplicates in first-seen
 * order. compile then checks each number's length against the mode and, in group mode, adds every
 * distinct ordering of its digits.
 */
package com.elvozo.app.nativeapp

object NativeDigitPasteChart {
    fun width(game:String)=when(game){
        "fc3d","pl3"->3
        "pl5"->5
        else->throw IllegalArgumentException("粘贴完整号码仅支持3D、排列三和排列五")
    }
    fun parse(text:String,game:String,requestedWidth:Int?=null):List<String>{
        // An explicit width overrides the game's own width, so width() throws for an unsupported
        // game only when no width is given.
        val length=requestedWidth?:width(game)
        require(length in 3..5){"号码位数无效"}
        val lines=text.map{ char->if(char in '０'..'９')('0'+(char-'０')) else char }
            .joinToString("").split(Regex("\\r?\\n"))
        val labelled=Regex("号码\\s*[:：]\\s*([^|｜]*)")
        val rankLabelled=Regex("""^\s*\d+[.、)]\s+([^|｜]*)[|｜]""")
        // If any line carries a 号码: label or a ranked "1. … |" prefix, every unlabelled line is
        // skipped.
        val hasLabels=lines.any{labelled.containsMatchIn(it)||rankLabelled.containsMatchIn(it)}
        val bets=linkedSetOf<String>()
        lines.forEachIndexed{index,raw->
            if(raw.isBlank())return@forEachIndexed
            val matched=labelled.find(raw)?:rankLabelled.find(raw)
            if(hasLabels&&matched==null)return@forEachIndexed
            val tokenSource=matched?.groupValues?.get(1)?:raw
            val tokens=tokenSource.trim().split(Regex("[\\s,，;；、|｜/]+")).filter(String::isNotBlank)
            // A line of exactly `length` single digits, e.g. "1 2 3" at width 3, becomes one bet
            // "123". Otherwise each token must already be a full number, or the 1-based line
            // number is reported.
            if(tokens.size==length&&tokens.all{it.matches(Regex("\\d"))}){
                bets += tokens.joinToString("")
                return@forEachIndexed
            }
            tokens.forEach{token->
                require(token.matches(Regex("\\d{$length}"))){
                    "第${index+1}行含不完整号码“${token.take(24)}”；每注必须是完整${length}位号码"
                }
                bets += token
            }
        }
        return bets.toList()
    }
    fun compile(numbers:Collection<String>,game:String,mode:String,requestedWidth:Int?=null):Set<String>{
        val length=requestedWidth?:width(game)
        require(length in 3..5){"号码位数无效"}
        require(mode in setOf("direct","group")){"请选择直选或组选"}
        // pl5 permits group mode only at width 4.
        require(game!="pl5"||length==4||mode=="direct"){"排列五只支持五位直选"}
        val pattern=Regex("\\d{$length}")
        val output=sortedSetOf<String>()
        numbers.forEach{ number->
            require(number.matches(pattern)){"号码必须保留完整${length}位（包括前导零）"}
            if(mode=="group")permutations(number,"",output)
            else output += number
        }
        return output
    }
    /**
     * Branching once per distinct digit avoids repeats, so "112" yields 112, 121 and 211.
     */
    private fun permutations(source:String,prefix:String,output:MutableSet<String>){
        if(source.isEmpty()){output+=prefix;return}
        source.toSet().forEach{digit->
            val index=source.indexOf(digit)
            permutations(source.removeRange(index,index+1),prefix+digit,output)
        }
    }
}
