/*
 * Names the targets a workbench entry can open. NativeStoreWorkbenchData assigns one to each entry
 * and sorts entries into groups by these values, so several entries may share a target.
 */
package com.elvozo.app.nativeapp

enum class NativeStoreWorkbenchDestination {
    TASK_ALERTS,
    AVAILABILITY,
    WORKFORCE,
    STORE_OVERVIEW,
    STORE_CUSTOMERS,
    STORE_SALES,
    STORE_TICKETS,
    STORE_MEMBERS,
    STORE_CHANNELS,
    STORE_RULES,
    STORE_SHIFTS,
    STORE_AUDIT,
    RECONCILIATION,
    GROUP_BUY,
    REFERRAL,
    ACQUISITION,
    SERVICE_GROUPS,
    MARKETING_HUB,
    STORE_TEMPLATES,
    MATERIAL_COPY,
    MATERIAL_MEDIA,
    MATERIAL_STICKER,
    MATERIAL_EMOJI,
    MATERIAL_EDITOR,
    VIDEO_PICKER,
    AI_MEDIA,
    MARKETING_VIDEO,
    MARKETING_CREATION,
    MAGIC,
}
