/*
 * Identifies what a governance report is about by type, id and name, with an optional number.
 */
package com.elvozo.app.chat.ui

data class NativeGovernanceTarget(val type: String, val id: Long, val name: String, val number: String?)
