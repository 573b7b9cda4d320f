package jp.dorlemex.autotap

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ランチャー画面：画面のビューを押して、RuleStore に届くか・変更が画面に出るかを見る。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val game = "com.example.game"
    private val tap = Step(listOf(Point(5f, 5f, 0)), 100, false, "t.tpl", 0, 0)
    private val first = Macro(1, game, listOf(tap, tap.copy(gapMs = 200)), false, 0)
    private val second = Macro(2, game, listOf(tap), false, 0)

    private val activity by lazy {
        RuleStore.setTarget(app, game); RuleStore.add(app, first); RuleStore.add(app, second)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private val screen get() = activity.get().window.decorView
    @After fun close() { activity.pause().stop() }
    private fun texts(v: View = screen): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
    private fun click(text: String, n: Int = 0) = texts().filter { it.text.contains(text) }[n].performClick()
    private fun stored(id: Long) = RuleStore.all(app).first { it.id == id }

    @Test fun choosesActiveMacroAndStartStep() {
        click("☆ 2手")
        assertEquals(first, RuleStore.active(app, game))
        click("2. タップ 200ms")
        assertEquals(1, RuleStore.startAt(app, first.id))
        assertTrue(texts().any { it.text == "▶ 2. タップ 200ms" })
    }

    @Test fun togglesRepeatInterruptAndByTime() {
        click("繰り返し"); click("割り込み"); click("画像待ち")
        assertEquals(true to true, stored(2).repeat to stored(2).interrupt)
        assertEquals(true, stored(2).steps[0].byTime)
        assertEquals("時間待ち", texts().first { it.text.endsWith("待ち") }.text)
    }

    @Test fun deletesStepAndMacro() {
        click("削除", 3)
        assertEquals(listOf(200L), stored(1).steps.map { it.gapMs })
        click("削除")
        assertEquals(listOf(1L), RuleStore.all(app).map { it.id })
    }

    @Test fun showsChangesMadeThroughRuleStore() {
        screen
        RuleStore.update(app, 2) { it.copy(hits = 7) }
        assertTrue(texts().any { it.text == "★ 1手・7回" })
    }
}
