/*
 * Creates a TimeRangePickerState once for this composition position and returns the same instance
 * on recomposition, so later start and end arguments are ignored.
 */
@file:JvmName("TimeRangePickerStateKt")

package ir.pelrenia.timerangepicker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberTimeRangePickerState(
    start: Float,
    end: Float
): TimeRangePickerState {
    return remember {
        TimeRangePickerState(start, end)
    }
}
