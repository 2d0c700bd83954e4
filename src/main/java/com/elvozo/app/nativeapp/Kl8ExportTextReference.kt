/*
 * Function value that hands a file name and its text to the activity's exportKl8Text.
 */
package com.elvozo.app.nativeapp

internal class Kl8ExportTextReference(
    private val activity: NativeCalculatorActivity
) : ((String, String) -> Unit) {
    override fun invoke(fileName: String, text: String) {
        activity.exportKl8Text(fileName, text)
    }
}
