/*
 * Group application permissions; creation is off and counts are zero unless given.
 */
package com.elvozo.app.chat.ui

data class GroupApplicationCapabilities(val canApply: Boolean, val canReview: Boolean, val canAssignReservedNumbers: Boolean, val canCreate: Boolean = false, val groupCreationLimit: Int = 0, val groupsCreated: Int = 0)
