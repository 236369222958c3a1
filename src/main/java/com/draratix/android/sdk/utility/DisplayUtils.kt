/*
 * Converts pixels to dp by dividing by the screen density and rounding: 300 px at density 2.0
 * gives 150.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import kotlin.math.roundToInt

internal object DisplayUtils {
    fun pxToDp(px: Int, context: Context): Int =
        (px / context.resources.displayMetrics.density).roundToInt()
}
