/*
 * Declares three constants, whose ordinals follow the order NONE, OPTIONAL, REQUIRED.
 */
package com.elvozo.app.nativeapp.marketing

enum class NativeMarketingPersonRequirement {
    NONE,
    OPTIONAL,
    REQUIRED,
}
