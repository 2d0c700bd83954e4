package com.elvozo.app.nativeapp

import org.json.JSONObject

/** 规律图形请求与 key 到原始条件的回填映射。 */
internal data class NativeChartPatternInput(
    val json: JSONObject,
    val candidates: Map<String, NativeQuickIndicatorCondition>,
)
