/*
 * Decides which digit strings pass a list of digit conditions and counts how often a condition
 * occurs within a number's digits. Each condition has a form code that picks a rule, and a series
 * string that selects the variant within that form. filter keeps a number only when every
 * condition matches. The occurrence helpers turn a form into a count: single digits, index groups,
 * or pairs, optionally narrowed by target digits and positions.
 */
package com.elvozo.app.nativeapp

object NativeDigitConditionData {

    private fun includesTarget(targets:Set<Int>,values:List<Int>):Boolean{
        return targets.isEmpty() || values.any { it in targets }
    }

    private fun sourceGroups(values:List<Int>,positions:List<Int>,size:Int,mode:String="generic"):List<List<Int>>{
        return eligibleIndexGroups(values.size,size,positions,mode)
    }

    // Without targets: counts index groups whose digits all satisfy the predicate.
    // With targets: counts index pairs where one digit satisfies the predicate and the other is a target.
    private fun categoryOccurrence(targets:Set<Int>,positions:List<Int>,values:List<Int>,predicate:(Int)->Boolean):Int{
        // With no targets and no positions, each digit is tested on its own, so [1,4,6] with an
        // even predicate gives 2.
        if(targets.isEmpty() && positions.isEmpty()){
            return values.count(predicate)
        }
        if(targets.isEmpty()){
            val indices = if(positions.isEmpty()) values.indices.toList() else positions
            // Exactly two positions are counted one by one, so positions [0,3] give the groups [0]
            // and [3]. Otherwise two or fewer indices form a single group, and longer lists are
            // split into groups of three.
            val groups = if(indices.size<=2 && positions.size==2){
                indices.map { listOf(it) }
            }else if(indices.size<=2){
                listOf(indices)
            }else{
                combinations(indices,3)
            }
            return groups.count { group -> group.isNotEmpty() && group.all { predicate(values[it]) } }
        }
        return combinations(values.indices.toList(),2).count { pair ->
            pair.any { index ->
                if(positions.isNotEmpty() && index !in positions){
                    false
                }else{
                    val other = pair.first { it!=index }
                    // && binds tighter than ||, so a pair counts when either side satisfies the
                    // predicate while the other side is a target.
                    predicate(values[index]) && values[other] in targets || values[index] in targets && predicate(values[other])
                }
            }
        }
    }

    // The series encodes how many digits of a group satisfy the predicate and how many don't, e.g. "<prefix>_2D1X".
    private fun ratioOccurrence(condition:NativeDigitCondition,values:List<Int>,positions:List<Int>,targets:Set<Int>,prefix:String,predicate:(Int)->Boolean):Int{
        // matchEntire needs the whole series to fit the pattern, so any other series gives 0.
        val result = rulePattern(prefix+"_(\\d)D(\\d)[XS]").matchEntire(condition.series) ?: return 0
        val matching = result.groupValues[1].toInt()
        val notMatching = result.groupValues[2].toInt()
        // Groups have the size matching+notMatching; "_2D1X" looks at groups of three digits and
        // counts those with exactly two that satisfy the predicate.
        return sourceGroups(values,positions,matching+notMatching).count { group ->
            val selected = group.map { values[it] }
            selected.count(predicate)==matching
                && selected.count { !predicate(it) }==notMatching
                && includesTarget(targets,selected)
        }
    }

    fun filter(numbers:List<String>,conditions:List<NativeDigitCondition>,advanced:NativeDigitAdvancedSettings=NativeDigitAdvancedSettings()):List<String>{
        // Returning early keeps the input list as it is when there is nothing to test.
        if(conditions.isEmpty()){
            return numbers
        }
        return numbers.filter { number -> conditions.all { matches(number,it,advanced) } }
    }

    private fun valueMatches(values:List<Int>,form:String,targets:Set<Int>):Boolean{
        // Example: values [1,2] with targets {1} pass for LF, since one digit is a target, but
        // fail for forms that need every value to be a target.
        if(targets.isEmpty()){
            return true
        }
        return when(form){
            "LF" -> values.any { it in targets }
            "CF","DM","HW","HZ","KD" -> true
            else -> values.all { it in targets }
        }
    }

    private fun matchesBase(values:List<Int>,condition:NativeDigitCondition,targets:Set<Int>):Boolean{
        // A form not listed here never matches. DM also fails when no targets are given.
        return when(condition.form){
            "CF" -> repeatMatches(values,condition.series,targets)
            "DM" -> targets.isNotEmpty() && values.any { it in targets }
            "DS" -> parityMatches(values,condition.series)
            "DX" -> sizeMatches(values,condition.series,targets)
            "HH" -> mixedMatches(values,condition.series)
            "HW","HZ","KD" -> rangeMatches(values,condition.form,condition.series,targets)
            "LF" -> consecutiveMatches(values,condition.series,targets)
            "YX" -> shapeMatches(values,condition.series)
            else -> false
        }
    }

    private fun occurrence(values:List<Int>,condition:NativeDigitCondition,targets:Set<Int>):Int{
        // Forms without their own counting rule give 1 or 0, depending on whether matchesBase
        // holds.
        return when(condition.form){
            "DM" -> values.count { it in targets }
            "DX" -> when(condition.series){
                "DX_Da" -> values.count { it>=5 }
                "DX_Xi" -> values.count { it<5 }
                else -> if(matchesBase(values,condition,targets)) 1 else 0
            }
            "DS" -> when(condition.series){
                "DS_ODDN" -> values.count { it % 2 == 1 }
                "DS_EVEN" -> values.count { it % 2 == 0 }
                else -> if(matchesBase(values,condition,targets)) 1 else 0
            }
            "CF" -> {
                val counts = values.groupingBy { it }.eachCount()
                when(condition.series){
                "CF_02","CF_YS" -> combinations(values,2).count { it[0]==it[1] && (targets.isEmpty() || it[0] in targets) }
                "CF_NO" -> combinations(values,2).count { it[0]!=it[1] }
                else -> counts.count { it.value>1 && (targets.isEmpty() || it.key in targets) }
                }
            }
            "LF" -> if(condition.series=="LF_NO") noConsecutiveOccurrence(values,targets) else consecutiveRunSizes(values).size
            else -> if(matchesBase(values,condition,targets)) 1 else 0
        }
    }

}
