/*
 * Draws a circular 24-hour dial on a square Canvas and lets the user drag two handles to choose a
 * start and end time in half-hour steps, writing the choice into the given TimeRangePickerState.
 * Drawing and gestures are linked through a map of dial positions. Each draw pass records the ring
 * position of every half-hour value, and the drag handlers look up those positions to decide which
 * handle was grabbed and where it should snap. Because the map is filled only while drawing, drags
 * that begin before the first draw pass find no positions and move nothing. A second piece of
 * state remembers which handle the current drag moves; it is set when the drag starts and read on
 * every drag event.
 */
package ir.pelrenia.timerangepicker

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import ir.pelrenia.timerangepicker.utils.Utility
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Divisor of the window's smaller dimension that gives the base font size in pixels.
 */
private const val FONT_SCALE = 24f
/**
 * Divisor used for both the ring stroke width and the handle grab distance.
 */
private const val QUANT = 15f

@Composable
fun TimeRangePicker(
    state: TimeRangePickerState,
    modifier: Modifier = Modifier,
    ringColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    selectedArcColor: Color = MaterialTheme.colorScheme.primary,
    centerTextColor: Color = MaterialTheme.colorScheme.onSurface,
    ringTextColor: Color = MaterialTheme.colorScheme.onSurface,
    startColor: Color = MaterialTheme.colorScheme.onPrimary,
    endColor: Color = MaterialTheme.colorScheme.onPrimary,
) {
    // Everything inside is laid out left-to-right, even under right-to-left locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        val haptic = LocalHapticFeedback.current
        val density = LocalDensity.current
        val textFontScale = remember(density) { density.fontScale }
        val windowInfo = LocalWindowInfo.current
        // Font size in pixels comes from the window rather than the canvas, and the user font
        // scale is averaged with 1. A 1080-pixel window at font scale 2 gives 1080 / 24 = 45,
        // times (1 + 2) / 2, which is 67.5.
        val fontSize = remember(windowInfo, density) {
            (windowInfo.containerSize.toSize().minDimension / FONT_SCALE) * (1 + textFontScale) / 2
        }
        // Maps each hour value (0, 0.5, … 23.5) to its centre on the ring. The draw loop writes it
        // and both drag handlers read it.
        var points: Map<Float, Offset> by remember { mutableStateOf(emptyMap()) }
        // Which handle the ongoing drag moves; null means the drag changes nothing.
        var dragOrigin: DragOrigin? by remember { mutableStateOf(null) }
        val textMeasurer = rememberTextMeasurer()

        // Grab radius in pixels around a handle, taken from the window width: a 1080-pixel window
        // gives 1080 / 15 * 1.5 = 108.
        val detectionDistance = remember(windowInfo) {
            (windowInfo.containerSize.width / QUANT) * 1.5f
        }

        val tpModifier = modifier
            .aspectRatio(1f)
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = {
                        val startPoint = points[state.start]
                        val endPoint = points[state.end]

                        if (startPoint == null || endPoint == null) {
                            // Reached when either value has no recorded position, which happens
                            // before the first draw or when the value is not one of the half-hour
                            // keys. The handler then returns and leaves dragOrigin unchanged.
                            return@detectDragGestures
                        }

                        val distanceToStart = Utility.euclideanDistance(
                            point1 = it,
                            point2 = startPoint,
                        )

                        val distanceToEnd = Utility.euclideanDistance(
                            point1 = it,
                            point2 = endPoint,
                        )

                        dragOrigin = when {
                            // The first two rules pick the strictly nearer handle when it is
                            // within the grab radius. The third catches overlapping handles with
                            // equal distances within the radius and picks Start. With a radius of
                            // 108, distances of 200 to start and 250 to end choose no handle.
                            distanceToStart < distanceToEnd && distanceToStart < detectionDistance -> DragOrigin.Start
                            distanceToEnd < distanceToStart && distanceToEnd < detectionDistance -> DragOrigin.End
                            distanceToStart < detectionDistance -> DragOrigin.Start
                            else -> null
                        }
                    },
                    onDrag = { change, _ ->
                        val nearestPoint = points.toList().minByOrNull { (_, value) ->
                            Utility.euclideanDistance(point1 = value, point2 = change.position)
                        }

                        if (nearestPoint != null) {
                            // The finger is snapped to the nearest recorded half-hour position,
                            // however far away it is, and that position's hour value becomes the
                            // new start or end.
                            when (dragOrigin) {
                                DragOrigin.End -> {
                                    // Writing and ticking only when the value changes gives one
                                    // haptic tick per half-hour step rather than one per pointer
                                    // event.
                                    if (state.end != nearestPoint.first) {
                                        state.end = nearestPoint.first
                                        haptic.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                                    }
                                }

                                DragOrigin.Start -> {
                                    if (state.start != nearestPoint.first) {
                                        state.start = nearestPoint.first
                                        haptic.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                                    }
                                }

                                null -> {}
                            }
                        }
                    },
                )
            }

        Canvas(modifier = tpModifier) {

            val canvasCenter = size.center
            val strokeWidth = size.minDimension / QUANT
            // The ring is inset by stroke width plus font size so the hour labels fit in the
            // margin outside it. On a 600-pixel canvas with a 45-pixel font, the stroke is 40 and
            // the radius is 300 - 85 = 215.
            val canvasRadius = (size.minDimension / 2) - (strokeWidth + fontSize)

            drawCircle(
                color = ringColor,
                radius = canvasRadius,
                style = Stroke(strokeWidth),
            )

            // Any fractional value shows as :30, so 13.5 reads 13:30, while whole values read as
            // 13:00.
            val startHourText = if (state.start % 1f == 0f) "${state.start.toInt()}:00" else "${state.start.toInt()}:30"
            val endHourText = if (state.end % 1f == 0f) "${state.end.toInt()}:00" else "${state.end.toInt()}:30"

            val centerText = "$startHourText\n$endHourText"
            val centerTextStyle = TextStyle.Default.copy(
                color = centerTextColor,
                fontSize = fontSize.toSp(),
                textAlign = TextAlign.Center,
            )

            val centerTextLayout = textMeasurer.measure(
                text = centerText,
                style = centerTextStyle,
            )

            // Half the measured text size is subtracted from the centre so the two-line label is
            // centred on the dial.
            val centeredTextOffset = Offset(
                x = centerTextLayout.size.width / 2f,
                y = centerTextLayout.size.height / 2f,
            )

            drawText(
                textMeasurer = textMeasurer,
                text = centerText,
                topLeft = canvasCenter - centeredTextOffset,
                style = centerTextStyle,
            )

            // Angles follow Compose's convention: 0 degrees is at three o'clock and positive is
            // clockwise. At 15 degrees per hour with hour 6 at 0, hour 0 sits at -90, the top, and
            // start 9 gives 45.
            val startAngle = (state.start - 6) * 15f
            // When start is below end, the sweep is (end - start) * 15. Otherwise 24 hours are
            // added to end so the arc crosses midnight: start 22 and end 2 give (2 + 24 - 22) * 15
            // = 60. Equal values take the second branch and sweep a full 360.
            val sweepAngle = if (state.start < state.end) (state.end - 6) * 15f - startAngle
            else ((state.end - 6) + 24) * 15f - startAngle

            val arcSize = Size(canvasRadius * 2, canvasRadius * 2)
            // With the square aspect ratio, this top-left plus the radius lands on the canvas
            // centre, so the arc lies exactly on the ring drawn above.
            val arcTopLeft = Offset(strokeWidth + fontSize, strokeWidth + fontSize)

            // A wider translucent arc under the opaque one forms a soft outline. Round caps extend
            // past both end angles by half the stroke.
            drawArc(
                color = selectedArcColor.copy(alpha = 0.25f),
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(strokeWidth * 1.2f, cap = StrokeCap.Round),
            )
            drawArc(
                color = selectedArcColor,
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(strokeWidth, cap = StrokeCap.Round),
            )

            // Walk the dial in half-hour steps, starting with hour 0 at the top
            var angle = -90.0
            // The loop visits 48 angles from -90 up to 262.5, which are hour values 0 through
            // 23.5.
            while (angle < 270) {
                // Whole hours fall on multiples of 15 degrees. For negative angles, toInt
                // truncates toward zero and the remainder keeps the sign, so -82.5 gives -82 % 15
                // = -7 and is not an hour.
                val isHour = angle.toInt() % 15 == 0
                // Every step is a multiple of 7.5, so every angle that is not an hour counts as a
                // half hour.
                val isHalfHour = angle % 7.5 == 0.0 && !isHour
                val radian = Math.toRadians(angle)
                // Inverse of the sweep formula: -90 gives 0 and 262.5 gives 23.5.
                val numericalHour = ((angle / 15) + 6).toFloat()

                if (isHour) {
                    val hourText = numericalHour.toInt().toString()
                    // Labels outside the selected range are drawn at half opacity. If start is
                    // below end, that means below start or above end. Otherwise a label is dimmed
                    // when it is below start and above end: with start 22 and end 2, hour 10 is
                    // dimmed while 23 and 1 stay full.
                    val hourTextColor =
                        if (state.start < state.end) {
                            if (numericalHour > state.end || numericalHour < state.start) {
                                ringTextColor.copy(alpha = 0.5f)
                            } else {
                                ringTextColor
                            }
                        } else if ((numericalHour < state.start || numericalHour > 23f) &&
                            numericalHour > state.end
                        ) {
                            ringTextColor.copy(alpha = 0.5f)
                        } else {
                            ringTextColor
                        }

                    val hourTextStyle = TextStyle.Default.copy(color = hourTextColor, fontSize = fontSize.toSp())
                    val hourTextLayout = textMeasurer.measure(hourText, hourTextStyle)

                    // Labels sit in the margin outside the ring, three quarters of a font size in
                    // from the canvas edge. Each is centred on its point by subtracting half its
                    // measured size.
                    val textOffsetRadius = size.minDimension / 2 - fontSize * 0.75f
                    val numberX = ((cos(radian) * textOffsetRadius) + canvasCenter.x)
                    val numberY = ((sin(radian) * textOffsetRadius) + canvasCenter.y)

                    val hourOffset = Offset(
                        x = numberX.toFloat() - (hourTextLayout.size.width / 2),
                        y = numberY.toFloat() - (hourTextLayout.size.height / 2),
                    )

                    drawText(
                        textMeasurer = textMeasurer,
                        text = hourText,
                        topLeft = hourOffset,
                        style = hourTextStyle,
                    )
                }

                // Uses the same angle on the ring radius; this is the point that handles snap to.
                val x = (cos(radian) * canvasRadius) + canvasCenter.x
                val y = (sin(radian) * canvasRadius) + canvasCenter.y

                // Record each dial position so drags can snap to the nearest one
                val point = Offset(x.toFloat(), y.toFloat())
                // A key is written only if no entry already holds exactly this position. If the
                // canvas size changes, the new position differs, so the key is overwritten.
                val newPoints = points.toMutableMap()
                val foundPoint = newPoints.values.find {
                    it.x == point.x && it.y == point.y
                }

                if (foundPoint == null) {
                    newPoints[numericalHour] = point
                }

                // The state holder compares maps structurally by default. Once every position is
                // recorded, assigning an equal map on later draws does not trigger another redraw.
                points = newPoints

                if (isHalfHour) {
                    drawCircle(
                        color = selectedArcColor.copy(alpha = 0.25f),
                        radius = strokeWidth / 30f,
                        center = point,
                    )
                }

                if (isHour) {
                    drawCircle(
                        color = selectedArcColor.copy(alpha = 0.25f),
                        radius = strokeWidth / 20f,
                        center = point,
                    )
                }

                if (numericalHour == state.start || numericalHour == state.end) {
                    // The translucent halo around each handle is drawn only when start and end
                    // differ by more than one hour.
                    if (abs(state.end - state.start) > 1f) {
                        drawCircle(
                            color = selectedArcColor.copy(alpha = 0.25f),
                            radius = strokeWidth * 1.2f / 2f,
                            center = point,
                        )
                    }

                    // Handles are larger on whole hours than on half hours: with a stroke of 40,
                    // the radius is 16 on an hour and about 13.3 on a half hour.
                    val sizeScale = if (isHour) 2.5f else 3f

                    if (numericalHour == state.start) {
                        drawCircle(
                            color = startColor,
                            radius = strokeWidth / sizeScale,
                            center = point,
                        )
                    }

                    if (numericalHour == state.end) {
                        drawCircle(
                            color = endColor,
                            radius = strokeWidth / sizeScale,
                            center = point,
                        )
                    }
                }

                // Advances by half an hour, which is 7.5 degrees.
                angle += 7.5
            }
        }
    }
}
