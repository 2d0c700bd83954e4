/*
 * Says whether a marketing inspiration item is a poster or a video.
 */
package com.elvozo.app.nativeapp

enum class NativeMarketingInspirationMediaKind { POSTER, VIDEO }
