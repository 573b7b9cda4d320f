/*
 * Shows a draggable overlay bar with a handle, three buttons that call the constructor callbacks,
 * and a status text, attached through WindowManager. Its position is read from RuleStore prefs
 * keys panelX and panelY at construction and written back when a drag is released. The shown flag
 * guards addView and removeView, so show and hide can be called repeatedly, and bringToFront does
 * nothing while the bar is hidden.
 */
package jp.dorlemex.autotap

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * ドラッグ可能なフローティング操作パネル。
 */
class Panel(
    private val ctx: Context,
    onRecord: () -> Unit,
    onPlay: () -> Unit,
    onStop: () -> Unit,
) {
    private val wm = ctx.getSystemService(WindowManager::class.java)
    /**
     * NOT_FOCUSABLE keeps key input with the window behind. LAYOUT_NO_LIMITS lets the bar be
     * dragged partly off screen.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // Top-start gravity makes x and y offsets from the top-left corner.
        gravity = Gravity.TOP or Gravity.START
        x = RuleStore.prefs(ctx).getInt("panelX", 0)
        y = RuleStore.prefs(ctx).getInt("panelY", Ui.dp(ctx, 120))
    }

    private val root = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = Ui.rounded(0xE0181A1F.toInt(), Ui.dp(ctx, 12))
        setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6))
    }
    private var shown = false

    private val status: TextView

    init {
        // ドラッグハンドル（離した時点の位置を保存）
        val handle = TextView(ctx).apply {
            text = "⠿"; textSize = 20f; setTextColor(Ui.sub)
            setPadding(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6), 0)
        }
        // The closure keeps the finger's raw position and the panel's position from ACTION_DOWN.
        var dx = 0f; var dy = 0f; var ox = 0; var oy = 0
        handle.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; ox = params.x; oy = params.y }
                MotionEvent.ACTION_MOVE -> {
                    // Example: down at rawX 300 with x 50, then a move to rawX 340, gives x 90.
                    params.x = ox + (e.rawX - dx).toInt(); params.y = oy + (e.rawY - dy).toInt()
                    // While the bar is hidden only params change, and they take effect on the next
                    // show.
                    if (shown) wm.updateViewLayout(root, params)
                }
                // The position is saved only on ACTION_UP. A cancelled gesture is not saved.
                MotionEvent.ACTION_UP -> RuleStore.prefs(ctx).edit()
                    .putInt("panelX", params.x).putInt("panelY", params.y).apply()
            }
            // Returning true consumes the gesture so the handle keeps receiving MOVE and UP.
            true
        }
        root.addView(handle)
        root.addView(button("●", Ui.warn, onRecord))
        root.addView(button("▶", Ui.accent, onPlay))
        root.addView(button("■", Ui.fg, onStop))
        status = TextView(ctx).apply {
            textSize = 13f; setTextColor(Ui.fg); setPadding(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6), 0)
        }
        root.addView(status)
    }

    private fun button(label: String, color: Int, onTap: () -> Unit) = TextView(ctx).apply {
        text = label; textSize = 20f; setTextColor(color); gravity = Gravity.CENTER
        val s = Ui.dp(ctx, 44)
        layoutParams = LinearLayout.LayoutParams(s, s).apply { marginStart = Ui.dp(ctx, 4) }
        background = Ui.rounded(Ui.panel, Ui.dp(ctx, 8))
        setOnClickListener { onTap() }
    }

    fun setStatus(text: String) { status.text = text }

    fun show() { if (!shown) { wm.addView(root, params); shown = true } }
    fun hide() { if (shown) { wm.removeView(root); shown = false } }
    /** オーバーレイを最前面へ：removeView→addView で再追加する */
    fun bringToFront() {
        // Re-adding the bar stacks it above overlays that were attached after it.
        if (shown) { wm.removeView(root); wm.addView(root, params) }
    }
}
