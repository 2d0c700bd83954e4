package com.elvozo.app.nativeapp.marketing

import android.content.Context
import com.elvozo.app.nativeapp.NativeMarketingActionFlow

/** The wrapping row the settings choices are laid out in. */
internal class NativeMarketingFlowLayout(context: Context) : NativeMarketingActionFlow(context)
