/*
 * Immutable x/y coordinate paired with a time value t.
 */
package jp.dorlemex.autotap

data class Point(val x: Float, val y: Float, val t: Long)
