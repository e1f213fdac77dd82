/*
 * Closed set of two singletons, Start and End, naming one endpoint of a range.
 */
package ir.pelrenia.timerangepicker

sealed interface DragOrigin {
    data object Start : DragOrigin

    data object End : DragOrigin
}
