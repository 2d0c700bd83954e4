/*
 * Parses recommendation price text into whole coins, accepting only values from 0 to 100000
 * inclusive.
 */
package com.elvozo.app.nativeapp

internal object NativeRecommendationPublication {
    fun price(value: String): Int {
        require(value.matches(Regex("[0-9]{1,6}"))) { "价格须为0至100000之间的整数彩币" }
        return value.toInt().also {
            require(it in 0..100000) { "价格须为0至100000之间的整数彩币" }
        }
    }
}
