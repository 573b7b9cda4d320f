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
    private val s by lazy { connect() }

    private fun connect(): TapService = Robolectric.setupService(TapService::class.java).also {
        ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected")
        it.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = game })
    }

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun panel(i: Int) = s.let { views() }.filterIsInstance<LinearLayout>().last().getChildAt(i) as TextView
    private fun press(i: Int) { panel(i).performClick(); idle(0) }
    private fun status() = panel(4).text.toString()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** 点列 (x,y,...) を 50ms おきに指でなぞる */
    private fun touch(on: View, vararg xy: Float) {
        val down = SystemClock.uptimeMillis()
        for (i in 0 until xy.size / 2) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xy.size / 2 - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            on.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50L, action, xy[2 * i], xy[2 * i + 1], 0))
        }
        idle(500)
    }
    private fun record(vararg xy: Float) = touch(views().first { it !is LinearLayout }, *xy)

    private fun gestures() = shadowOf(s).gesturesDispatched
    private fun complete() = gestures().last().let { it.callback().onCompleted(it.description()); idle(0) }
    /** 送られたジェスチャーの始点 */
    private fun starts() = gestures().map { g ->
        RectF().also { g.description().getStroke(0).path.computeBounds(it, true) }.let { it.left to it.top } }

    /** ● でタップを1つ記録して ■ で保存する */
    private fun recordTap(x: Float, y: Float) {
        press(1); record(x, y, x, y); complete(); press(3)
    }

    @Test fun connectsAndShowsPanel() {
        assertEquals(listOf("⠿", "●", "▶", "■"), (0..3).map { panel(it).text })
    }

    @Test fun recordsTapAndSlideWithTemplatesAndPassesThemOn() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        press(1)
        record(100f, 200f, 100f, 200f); complete()
        record(50f, 300f, 150f, 310f, 250f, 320f); complete()
        assertEquals("記録中 2手", status())
        press(3)
        val m = RuleStore.active(app, game)!!
        assertEquals(listOf(true, false), m.steps.map { it.isTap })
        assertEquals(listOf(0L, 50L, 100L), m.steps[1].points.map { it.t })
        m.steps.forEach { st -> listOf(st.image!!, st.screen!!).forEach { assertTrue(File(RuleStore.imageDir(app), it).exists()) } }
        assertEquals(listOf(100f to 200f, 50f to 300f), starts())
    }

    @Test fun stopWithNothingRecordedStoresNothing() {
        press(1); press(3)
        assertEquals(emptyList<Macro>(), RuleStore.all(app))
        assertEquals("記録がないので保存しません", status())
    }

    @Test fun newPanelStandsWhereTheDragLeftIt() {
        touch(panel(0), 10f, 10f, 40f, 70f, 60f, 90f)
        s.onDestroy()
        connect()
        val p = panel(0).parent.let { (it as View).layoutParams as WindowManager.LayoutParams }
        assertEquals(30 to 180, p.x to p.y)
    }

    @Test fun playsOnMovedScreenWithTapMovedAsMuch() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        recordTap(160f, 240f)
        ScreenShadow.picture = ScreenShadow.screen(1, 20, -12)
        press(2)
        assertEquals(180f to 228f, starts().last())
    }

    @Test fun byTimeStepWaitsItsGap() {
        ScreenShadow.picture = null
        press(1); idle(700); record(30f, 40f, 30f, 40f); complete(); press(3)
        press(2); idle(699)
        assertEquals(1, gestures().size)
        idle(1)
        assertEquals(30f to 40f, starts().last())
    }

    @Test fun stopDuringWaitStopsEveryGesture() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        recordTap(160f, 240f)
        ScreenShadow.picture = ScreenShadow.screen(2)
        press(2); idle(3000)
        assertTrue(status().startsWith("1/1 待機中"))
        press(3)
        ScreenShadow.picture = ScreenShadow.screen(1)
        idle(5000)
        assertEquals(1, gestures().size)
    }

    @Test fun interruptPlaysWhenItsImageShowsThenMacroGoesOn() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        recordTap(160f, 240f)
        ScreenShadow.picture = ScreenShadow.screen(2)
        recordTap(80f, 400f)
        RuleStore.update(app, RuleStore.active(app, game)!!.id) { it.copy(interrupt = true) }
        press(2)
        assertEquals(80f to 400f, starts().last())
        ScreenShadow.picture = ScreenShadow.screen(1)
        complete()
        assertEquals(160f to 240f, starts().last())
        assertEquals(1, RuleStore.interrupts(app, game)[0].hits)
    }

    @Test fun repeatingMacroStartsOverAndHitsGrow() {
        ScreenShadow.picture = ScreenShadow.screen(1)
        recordTap(160f, 240f)
        RuleStore.update(app, RuleStore.active(app, game)!!.id) { it.copy(repeat = true) }
        press(2); complete()
        assertEquals(3, gestures().size)
        assertEquals(1, RuleStore.active(app, game)!!.hits)
    }
}
