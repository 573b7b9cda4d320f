package jp.dorlemex.autotap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.random.Random

/** 再生と編集が頼る規則：Matcher の探索・比較・保存、RuleStore、Step。 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = "com.example.game"

    private fun noise(w: Int, h: Int, seed: Int) = Random(seed).let { r -> Matcher.Gray(w, h, FloatArray(w * h) { r.nextFloat() * 255 }) }
    private fun cut(g: Matcher.Gray, x: Int, y: Int, w: Int, h: Int) =
        Matcher.Gray(w, h, FloatArray(w * h) { g.v[(y + it / w) * g.w + x + it % w] })
    private val screen = noise(80, 120, 1)
    private val tpl = cut(screen, 20, 30, 20, 20)

    @Test fun findGivesOffsetInFullPixelsOrNull() {
        assertEquals(12 to -8, Matcher.find(screen, tpl, 17 * 4, 32 * 4))
        assertNull(Matcher.find(screen, noise(20, 20, 2), 80, 120))
    }

    @Test fun findFallsBackToCoreThenLooseThenTall() {
        // 四辺を変えたテンプレ：中央部の探索で見つかる
        val framed = noise(20, 20, 3).also { f -> for (i in f.v.indices) if (i % 20 in 4..15 && i / 20 in 4..15) f.v[i] = tpl.v[i] }
        assertEquals(12 to -8, Matcher.find(screen, framed, 17 * 4, 32 * 4))
        // 雑音入りのテンプレ：loose のときだけ
        val noisy = noise(20, 20, 4).also { n -> for (i in n.v.indices) n.v[i] += tpl.v[i] - 128f }
        assertNull(Matcher.find(screen, noisy, 17 * 4, 32 * 4))
        assertEquals(12 to -8, Matcher.find(screen, noisy, 17 * 4, 32 * 4, loose = true))
        // 標準の窓の外の行：tall のときだけ
        val low = cut(screen, 20, 90, 12, 12)
        assertNull(Matcher.find(screen, low, 80, 160))
        assertEquals(0 to 200, Matcher.find(screen, low, 80, 160, tall = true))
    }

    @Test fun flatTemplateMatchesByMeanAbsoluteDifference() {
        for (y in 10..19) for (x in 50..59) screen.v[y * 80 + x] = 100f
        assertEquals(0 to 0, Matcher.find(screen, Matcher.Gray(8, 8, FloatArray(64) { 102f }), 200, 40))
        assertEquals(2f, Matcher.lastBest)
    }

    @Test fun sceneSimRejectsSizeAndBrightnessAndFlat() {
        assertEquals(1f, Matcher.sceneSim(screen, screen), 1e-4f)
        assertEquals(-1f, Matcher.sceneSim(screen, tpl))
        assertEquals(-1f, Matcher.sceneSim(screen, Matcher.Gray(80, 120, FloatArray(9600) { screen.v[it] + 20f })))
        assertEquals(0f, Matcher.sceneSim(screen, Matcher.Gray(80, 120, FloatArray(9600) { 127f })))
    }

    @Test fun saveThenLoadGivesSameGrayAndBrokenFileNull() {
        val f = File(app.filesDir, "g")
        val g = Matcher.Gray(3, 2, floatArrayOf(0f, 1f, 128f, 200f, 254f, 255f))
        Matcher.save(g, f)
        Matcher.load(f)!!.let { assertEquals(g.w to g.h, it.w to it.h); assertEquals(g.v.toList(), it.v.toList()) }
        f.writeBytes(byteArrayOf(0, 0, 0, 9))
        assertNull(Matcher.load(f))
    }

    private val step = Step(listOf(Point(1.5f, 2f, 0), Point(90f, 2f, 320)), 700, true, null, 8, 12, "s.scr")
    private fun macro(id: Long, interrupt: Boolean = false, steps: List<Step> = listOf(step)) =
        Macro(id, pkg, steps, false, 0, interrupt)

    @Test fun stepsSurviveTheStoreAndTapEndsAt40px() {
        RuleStore.add(app, macro(1))
        assertEquals(listOf(macro(1)), RuleStore.all(app))
        assertEquals(listOf(true, false), listOf(30f to 20f, 40f to 0f).map { (x, y) ->
            Step(listOf(Point(0f, 0f, 0), Point(x, y, 1)), 0, false, null, 0, 0).isTap })
    }

    @Test fun activeSkipsInterruptsAndFallsBackToFirst() {
        RuleStore.add(app, macro(1)); RuleStore.add(app, macro(2)); RuleStore.add(app, macro(3, interrupt = true))
        assertEquals(2L, RuleStore.active(app, pkg)!!.id)
        RuleStore.delete(app, 2)
        assertEquals(1L, RuleStore.active(app, pkg)!!.id)
        RuleStore.add(app, macro(4, interrupt = true, steps = emptyList()))
        assertEquals(listOf(3L), RuleStore.interrupts(app, pkg).map { it.id })
    }

    @Test fun startAtAppliesOnce() {
        RuleStore.setStartAt(app, macro(1), 2)
        assertEquals(2 to 0, RuleStore.takeStartAt(app, 1) to RuleStore.takeStartAt(app, 1))
    }

    @Test fun deletingStepsAndMacrosRemovesTheirFiles() {
        val files = listOf("a.tpl", "a.scr", "b.tpl").map { File(RuleStore.imageDir(app), it).apply { writeText("") } }
        RuleStore.add(app, macro(1, steps = listOf(step.copy(image = "a.tpl", screen = "a.scr"), step.copy(image = "b.tpl"))))
        RuleStore.deleteStep(app, 1, 5)
        assertEquals(2, RuleStore.all(app)[0].steps.size)
        RuleStore.deleteStep(app, 1, 0)
        assertEquals(listOf("b.tpl"), RuleStore.all(app)[0].steps.map { it.image })
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        RuleStore.delete(app, 1)
        assertEquals(emptyList<Macro>(), RuleStore.all(app))
        assertFalse(files[2].exists())
    }

    @Test fun listenerHearsChangesUntilUnlistened() {
        var heard = 0
        val l = { heard++; Unit }
        RuleStore.listen(l); RuleStore.setTarget(app, pkg); RuleStore.unlisten(l); RuleStore.setTarget(app, pkg)
        assertEquals(1, heard)
    }
}
