/*
 * Computes the straight-line distance between two 2D offsets.
 */
package ir.pelrenia.timerangepicker.utils

import androidx.compose.ui.geometry.Offset
import kotlin.math.sqrt

internal object Utility {
    fun euclideanDistance(
        points1: Offset,
        points2: Offset
    ): Float {
        val (x1, y1) = points1.x to points1.y
        val (x2, y2) = points2.x to points2.y
        val dx = x1 - x2
        val dy = y1 - y2
        // Pythagorean distance: for (0,0) and (3,4), dx is -3 and dy is -4, giving sqrt(9+16) = 5.
        return sqrt(dx * dx + dy * dy)
    }
}
