/*
 * Runs each use of the picker through ExampleActivity under Robolectric: the dial drawn into a
 * Bitmap shows the range, MotionEvents dispatched to the window drag the handles, and the state
 * holds the range for the caller.
 */
package ir.pelrenia.timerangepicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimeRangePickerTest {
    private val arcColor = lightColorScheme().primary.toArgb()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Robolectric drops the main looper's queue between tests, and with it any dispatch that
    // Compose has posted and waits on; a test that leaves one behind stops later recompositions.
    @After
    fun settle() = idle()

    private fun startExample(): ExampleActivity =
        Robolectric.buildActivity(ExampleActivity::class.java).setup().get().also { idle() }

    private fun pickerView(activity: ComponentActivity): View =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    // Draws the picker as the screen would; the dial records its positions during this pass.
    private fun draw(activity: ComponentActivity): Bitmap {
        idle()
        val view = pickerView(activity)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    // Point at the given hour and distance from the dial's centre, in the picker's coordinates.
    private fun dialPoint(bitmap: Bitmap, hour: Float, radius: Float): Pair<Float, Float> {
        val angle = Math.toRadians((hour - 6) * 15.0)
        val centre = bitmap.width / 2f
        return Pair(centre + (cos(angle) * radius).toFloat(), centre + (sin(angle) * radius).toFloat())
    }

    // Distances from the centre at which the ray toward the given hour crosses the selected arc.
    private fun arcRadii(bitmap: Bitmap, hour: Float): List<Int> =
        (0 until bitmap.width / 2).filter { radius ->
            val (x, y) = dialPoint(bitmap, hour, radius.toFloat())
            bitmap.getPixel(x.roundToInt(), y.roundToInt()) == arcColor
        }

    // A finger put down on the ring at one hour and moved along it to another.
    private fun drag(activity: ComponentActivity, bitmap: Bitmap, from: Float, to: Float) {
        val radius = arcRadii(bitmap, 0f).average().toFloat()
        val location = IntArray(2).also { pickerView(activity).getLocationInWindow(it) }
        val downTime = SystemClock.uptimeMillis()
        val hours = listOf(from, from + (to - from) / 4, from + (to - from) / 2, to, to)
        hours.forEachIndexed { index, hour ->
            val action = when (index) {
                0 -> MotionEvent.ACTION_DOWN
                hours.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val (x, y) = dialPoint(bitmap, hour, radius)
            val event = MotionEvent.obtain(downTime, downTime + index * 10L, action, x + location[0], y + location[1], 0)
            activity.window.decorView.dispatchTouchEvent(event)
        }
        idle()
    }

    @Test
    fun showsTheRangeAcrossMidnight() {
        val bitmap = draw(startExample())

        listOf(23f, 2f, 5f).forEach { assertTrue("hour $it", arcRadii(bitmap, it).isNotEmpty()) }
        listOf(8f, 14f, 20f).forEach { assertTrue("hour $it", arcRadii(bitmap, it).isEmpty()) }
    }

    @Test
    fun dragMovesTheGrabbedHandle() {
        val activity = startExample()
        val bitmap = draw(activity)

        drag(activity, bitmap, from = 22f, to = 20f)
        assertEquals(20f, activity.state.start)
        assertEquals(6f, activity.state.end)

        drag(activity, bitmap, from = 6f, to = 8.5f)
        assertEquals(20f, activity.state.start)
        assertEquals(8.5f, activity.state.end)
    }

    @Test
    fun dragAwayFromBothHandlesMovesNothing() {
        val activity = startExample()
        val bitmap = draw(activity)

        drag(activity, bitmap, from = 9f, to = 12f)
        assertEquals(22f, activity.state.start)
        assertEquals(6f, activity.state.end)

        // Nearer start than end, but out of reach of both.
        drag(activity, bitmap, from = 15f, to = 18f)
        assertEquals(22f, activity.state.start)
        assertEquals(6f, activity.state.end)
    }

    @Test
    fun dragOnOverlappingHandlesMovesStart() {
        val activity = startExample()
        activity.state.start = 6f
        val bitmap = draw(activity)

        drag(activity, bitmap, from = 6f, to = 4f)
        assertEquals(4f, activity.state.start)
        assertEquals(6f, activity.state.end)
    }

    @Test
    fun rememberedStateOutlivesLaterArguments() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var start by mutableFloatStateOf(22f)
        val states = mutableListOf<TimeRangePickerState>()
        activity.setContent { states += rememberTimeRangePickerState(start = start, end = 6f) }
        idle()

        start = 3f
        idle()
        assertEquals(2, states.size)
        assertSame(states[0], states[1])
        assertEquals(22f, states[1].start)
    }

    @Test
    fun stateRefusesValuesOutsideTheDayAndReadsAsText() {
        assertThrows(IllegalArgumentException::class.java) { TimeRangePickerState(initStart = 23.5f, initEnd = 6f) }
        assertEquals("Start: 22.0, End: 6.0", TimeRangePickerState(initStart = 22f, initEnd = 6f).toString())
    }

    @Test
    fun dialShowsWhatTheCallerSets() {
        val activity = startExample()
        activity.state.start = 8f
        activity.state.end = 10f
        val bitmap = draw(activity)

        assertTrue(arcRadii(bitmap, 9f).isNotEmpty())
        listOf(7f, 11f).forEach { assertTrue("hour $it", arcRadii(bitmap, it).isEmpty()) }
    }
}
