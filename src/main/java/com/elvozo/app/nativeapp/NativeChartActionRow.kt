/*
 * An empty LinearLayout subclass that adds no behaviour of its own.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.widget.LinearLayout

class NativeChartActionRow(context: Context) : LinearLayout(context)
