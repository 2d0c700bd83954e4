/*
 * Forwards the response and game to NativeLottoMatrixData.result and returns its JSONObject.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal fun calculateResult(
    response: JSONObject,
    game: String,
): JSONObject {
    return NativeLottoMatrixData.result(response, game)
}
