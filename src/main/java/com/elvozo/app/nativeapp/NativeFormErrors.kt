/*
 * Marks form fields with the messages a submit handler found. show replaces every earlier mark with
 * the new ones, puts each message on its field (TextView.setError, which EditText, CheckBox and
 * Button share) and moves focus to the first marked field, opening the keyboard for a text field
 * and closing it otherwise. Fields registered with bind lose their mark as soon as the user edits
 * or toggles them. The window is read through a supplier so the form can be built before its
 * window exists.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class NativeFormErrors(private val window: () -> Window) {
    private val marked = LinkedHashSet<View>()

    fun bind(vararg fields: View?) {
        fields.forEach { field ->
            when (field) {
                is CompoundButton -> field.setOnCheckedChangeListener { view, _ -> clear(view) }
                is TextView -> field.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) = clear(field)
                })
                else -> Unit
            }
        }
    }

    /** Returns true when there is at least one error, which tells the caller to stop. */
    fun show(errors: Map<View, String>): Boolean {
        marked.toList().forEach(::clear)
        errors.forEach { (field, message) ->
            (field as? TextView)?.error = message
            marked += field
        }
        val first = errors.keys.firstOrNull() ?: return false
        first.requestFocus()
        val insets = WindowCompat.getInsetsController(window(), first)
        if (first is EditText) insets.show(WindowInsetsCompat.Type.ime()) else insets.hide(WindowInsetsCompat.Type.ime())
        return true
    }

    private fun clear(field: View) {
        if (!marked.remove(field)) return
        (field as? TextView)?.error = null
    }
}
