/*
 * Example host of the picker: a ComponentActivity that shows TimeRangePicker inside MaterialTheme
 * with a range that it holds, 22:00 to 6:00 across midnight, and that a caller reads from state.
 */
package ir.pelrenia.timerangepicker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class ExampleActivity : ComponentActivity() {
    lateinit var state: TimeRangePickerState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                state = rememberTimeRangePickerState(start = 22f, end = 6f)
                TimeRangePicker(state = state)
            }
        }
    }
}
