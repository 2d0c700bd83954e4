/*
 * Follow-up actions a profile resource can offer, with NONE when no action applies.
 */
package com.elvozo.app.nativeapp.marketing

enum class NativeMarketingProfileAction {
    NONE,
    START_PERSON_AUTH,
    CONTINUE_PERSON_AUTH,
    RETRY_PERSON_AUTH,
    CREATE_VOICE,
    REUPLOAD_PERSON,
    PREPARE_VOICE_SAMPLE,
}
