/*
 * Holds a start and an end value as Compose float state, so reads during composition are tracked
 * and assignments through the setters trigger recomposition; the constructor rejects initial
 * values outside 0 to 23.
 */
package ir.pelrenia.timerangepicker

import android.annotation.SuppressLint
import androidx.compose.runtime.mutableFloatStateOf

class TimeRangePickerState(
    initStart: Float,
    initEnd: Float
) {
    init {
        // Bounds are inclusive: 0 and 23 pass, while 23.5 throws IllegalArgumentException before
        // any state is created.
        require(initStart in 0f..23f)
        require(initEnd in 0f..23f)
    }

    /**
     * mutableFloatStateOf keeps the value as a primitive float, so no Float boxing happens on each
     * read or write.
     */
    @SuppressLint("AutoboxingStateCreation", "ktlint:standard:property-naming")
    private val _start = mutableFloatStateOf(initStart)

    @SuppressLint("AutoboxingStateCreation", "ktlint:standard:property-naming")
    private val _end = mutableFloatStateOf(initEnd)

    var start: Float
        get() = _start.floatValue
        set(value) {
            _start.floatValue = value
        }
    var end: Float
        get() = _end.floatValue
        set(value) {
            _end.floatValue = value
        }

    override fun toString(): String {
        return "Start: $start, End: $end"
    }
}
