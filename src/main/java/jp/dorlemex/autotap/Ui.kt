package jp.dorlemex.autotap

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

/**
 * 共通の見た目（ダークテーマ）。配色とドロワブルをここに集める。
 */
object Ui {
    val bg = Color.rgb(24, 26, 31)          // 画面背景
    val panel = Color.rgb(34, 37, 44)       // カード
    val fg = Color.rgb(232, 234, 238)       // 本文
    val sub = Color.rgb(150, 156, 168)      // 補助
    val accent = Color.rgb(255, 196, 64)    // 黄アクセント
    val warn = Color.rgb(235, 87, 87)       // 赤

    /**
     * Truncates toward zero, e.g. 10 dp at density 2.625 gives 26.25, stored as 26 px.
     */
    fun dp(ctx: Context, v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * The radius is in pixels; convert dp with dp first.
     */
    fun rounded(color: Int, radius: Int) =
        GradientDrawable().apply { setColor(color); cornerRadius = radius.toFloat() }
}
