/*
 * The editions a membership is bought or opened for, key to label, in the order pickers show them:
 * the phone app and the desktop (pc) client. The checkout panel and the admin console's V7 opening
 * both read it.
 */
package com.elvozo.app.nativeapp

internal val membershipEditions = linkedMapOf("mobile" to "手机版", "pc" to "电脑版")
