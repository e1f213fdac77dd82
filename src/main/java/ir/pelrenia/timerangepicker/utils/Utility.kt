/*
 * Computes the straight-line distance between two 2D offsets.
 */
package ir.pelrenia.timerangepicker.utils

import androidx.compose.ui.geometry.Offset
import kotlin.math.sqrt

internal object Utility {
    fun euclideanDistance(
        point1: Offset,
        point2: Offset
    ): Float {
        val dx = point1.x - point2.x
        val dy = point1.y - point2.y
        // Pythagorean distance: for (0,0) and (3,4), dx is -3 and dy is -4, giving sqrt(9+16) = 5.
        return sqrt(dx * dx + dy * dy)
    }
}
