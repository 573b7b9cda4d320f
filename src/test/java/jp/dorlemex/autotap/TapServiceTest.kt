package jp.dorlemex.autotap

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.RectF
import android.hardware.HardwareBuffer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** テスト側の端末画面：takeScreenshot が返すバッファを、テストの置いた絵にする。 */
@Implements(Bitmap::class)
class ScreenShadow : ShadowLegacyBitmap() {
    companion object {
        var picture: Bitmap? = null

        @JvmStatic @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, space: ColorSpace?): Bitmap? = picture

        /** 模様 seed を (dx,dy) ずらした 320×480 の画面（8px 角のまだら） */
        fun screen(seed: Int, dx: Int = 0, dy: Int = 0) = Bitmap.createBitmap(IntArray(320 * 480) { i ->
            val h = (Math.floorDiv(i % 320 - dx, 8) * 73856093 xor Math.floorDiv(i / 320 - dy, 8) * 19349663
                xor seed * 83492791) * -1640531535
            (h ushr 24) * 0x010101 or (0xff shl 24)
        }, 320, 480, Bitmap.Config.ARGB_8888)
    }
}

/** 記録と再生：画面は ScreenShadow、ほかはアプリがつなぐとおりに動かす。 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenShadow::class])
class TapServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val game = "com.example.game"

    private fun connect(): TapService = Robolectric.setupService(TapService::class.java).also {
        ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected")
        it.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = game })
    }

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun panel() = views().filterIsInstance<LinearLayout>().last()
    private fun press(label: String) = panel().let { p ->
        (0 until p.childCount).map { p.getChildAt(it) }.first { (it as TextView).text == label }.performClick()
        idle(0)
    }
    private fun status() = (panel().getChildAt(4) as TextView).text.toString()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** 点列 (x,y,...) を 50ms おきに指でなぞる */
    private fun touch(on: View, vararg xy: Float) {
        val down = SystemClock.uptimeMillis()
        val n = xy.size / 2
        for (i in 0 until n) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == n - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            on.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50L, action, xy[2 * i], xy[2 * i + 1], 0))
        }
        idle(500)
    }
    private fun record(vararg xy: Float) = touch(views().first { it !is LinearLayout }, *xy)

    private fun gestures(s: TapService) = shadowOf(s).gesturesDispatched
    private fun complete(s: TapService) = gestures(s).last().let { it.callback().onCompleted(it.description()); idle(0) }
    /** 最後に送られたジェスチャーの始点 */
    private fun start(s: TapService) = RectF().also { gestures(s).last().description().getStroke(0).path.computeBounds(it, true) }
        .let { it.left to it.top }

    /** ● でタップを1つ記録して ■ で保存する */
    private fun recordTap(s: TapService, x: Float, y: Float) {
        press("●"); record(x, y, x, y); complete(s); press("■")
    }

    @Test fun connectsAndShowsPanel() {
        connect()
        assertEquals(listOf("⠿", "●", "▶", "■"), (0..3).map { (panel().getChildAt(it) as TextView).text })
    }

    @Test fun recordsTapAndSlideWithTemplatesAndPassesThemOn() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        val s = connect()
        press("●")
        record(100f, 200f, 100f, 200f); complete(s)
        record(50f, 300f, 150f, 310f, 250f, 320f); complete(s)
        assertEquals("記録中 2手", status())
        press("■")
        val m = RuleStore.active(app, game)!!
        assertEquals(listOf(true, false), m.steps.map { it.isTap })
        assertEquals(listOf(0L, 50L, 100L), m.steps[1].points.map { it.t })
        m.steps.forEach { st -> listOf(st.image!!, st.screen!!).forEach { assertTrue(File(RuleStore.imageDir(app), it).exists()) } }
        assertEquals(listOf(100f to 200f, 50f to 300f), gestures(s).map { g ->
            RectF().also { g.description().getStroke(0).path.computeBounds(it, true) }.let { it.left to it.top } })
    }

    @Test fun stopWithNothingRecordedStoresNothing() {
        val s = connect()
        press("●"); press("■")
        assertEquals(emptyList<Macro>(), RuleStore.all(app))
        assertEquals("記録がないので保存しません", status())
    }

    @Test fun newPanelStandsWhereTheDragLeftIt() {
        val s = connect()
        touch(panel().getChildAt(0), 10f, 10f, 40f, 70f, 60f, 90f)
        s.onDestroy()
        connect()
        val p = panel().layoutParams as WindowManager.LayoutParams
        assertEquals(30 to 180, p.x to p.y)
    }

    @Test fun playsOnMovedScreenWithTapMovedAsMuch() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        val s = connect()
        recordTap(s, 160f, 240f)
        ScreenShadow.picture = ScreenShadow.screen(1, 20, -12)
        press("▶")
        assertEquals(180f to 228f, start(s))
    }

    @Test fun byTimeStepWaitsItsGap() {
        ScreenShadow.picture = null
        val s = connect()
        press("●"); idle(700); record(30f, 40f, 30f, 40f); complete(s); press("■")
        press("▶"); idle(699)
        assertEquals(1, gestures(s).size)
        idle(1)
        assertEquals(30f to 40f, start(s))
    }

    @Test fun stopDuringWaitStopsEveryGesture() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        val s = connect()
        recordTap(s, 160f, 240f)
        ScreenShadow.picture = ScreenShadow.screen(2)
        press("▶"); idle(3000)
        assertTrue(status().startsWith("1/1 待機中"))
        press("■")
        ScreenShadow.picture = ScreenShadow.screen(1)
        idle(5000)
        assertEquals(1, gestures(s).size)
    }

    @Test fun interruptPlaysWhenItsImageShowsThenMacroGoesOn() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        val s = connect()
        recordTap(s, 160f, 240f)
        ScreenShadow.picture = ScreenShadow.screen(2)
        recordTap(s, 80f, 400f)
        val dialog = RuleStore.active(app, game)!!
        RuleStore.update(app, dialog.id) { it.copy(interrupt = true) }
        press("▶")
        assertEquals(80f to 400f, start(s))
        ScreenShadow.picture = ScreenShadow.screen(1)
        complete(s)
        assertEquals(160f to 240f, start(s))
        assertEquals(1, RuleStore.forPkg(app, game).first { it.interrupt }.hits)
    }

    @Test fun repeatingMacroStartsOverAndHitsGrow() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        val s = connect()
        recordTap(s, 160f, 240f)
        val m = RuleStore.active(app, game)!!
        RuleStore.update(app, m.id) { it.copy(repeat = true) }
        press("▶"); complete(s)
        assertEquals(3, gestures(s).size)
        assertEquals(1, RuleStore.active(app, game)!!.hits)
    }
}
