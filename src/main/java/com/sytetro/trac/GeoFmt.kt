/*
 * Formats coordinates held as degrees times 1e7 for display: five decimals with a hemisphere
 * letter, e.g. 312304000 gives "31.23040°N".
 */
package com.sytetro.trac

import java.util.Locale
import kotlin.math.abs

object GeoFmt {
    fun lat(latE7: Int): String = format(latE7, 'N', 'S')
    fun lng(lngE7: Int): String = format(lngE7, 'E', 'W')

    private fun format(e7: Int, positive: Char, negative: Char): String =
        String.format(Locale.US, "%.5f°%c", abs(e7 / 1e7), if (e7 < 0) negative else positive)
}
