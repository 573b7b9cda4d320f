package jp.dorlemex.autotap

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * マクロの保存先。アプリごとに「登録した操作（マクロ）」を複数持つ。
 * キーはアプリ(pkg)。各マクロはステップ列。
 */
object RuleStore {
    private const val KEY = "macros"
    private val listeners = mutableSetOf<() -> Unit>()
    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    /**
     * Iterates a copy, so a listener may call unlisten during the callback without a
     * ConcurrentModificationException.
     */
    fun notifyChanged() { listeners.toList().forEach { it() } }

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("auto-tap", Context.MODE_PRIVATE)

    fun imageDir(ctx: Context): File = File(ctx.filesDir, "templates").apply { mkdirs() }

    /** 自動化の対象アプリ。 */
    fun target(ctx: Context): String? = prefs(ctx).getString("target", null)
    fun setTarget(ctx: Context, pkg: String) {
        prefs(ctx).edit().putString("target", pkg).apply(); notifyChanged()
    }

    /** アプリで使うマクロ（割り込み以外）。選んだもの、なければ先頭。 */
    fun active(ctx: Context, pkg: String): Macro? {
        val list = forPkg(ctx, pkg).filter { !it.interrupt }
        val sel = prefs(ctx).getLong("active_$pkg", 0L)
        // Falls back to the first non-interrupt macro when no id was saved (0) or the saved macro
        // is gone; returns null only when the app has none.
        return list.firstOrNull { it.id == sel } ?: list.firstOrNull()
    }
    fun setActive(ctx: Context, m: Macro) {
        prefs(ctx).edit().putLong("active_${m.pkg}", m.id).apply(); notifyChanged()
    }
    /** このマクロのこのステップから開始。 */
    fun setStartAt(ctx: Context, m: Macro, i: Int) {
        prefs(ctx).edit().putLong("active_${m.pkg}", m.id).putInt("startAt_${m.id}", i).apply()
        notifyChanged()
    }
    fun startAt(ctx: Context, id: Long) = prefs(ctx).getInt("startAt_$id", 0)
    fun takeStartAt(ctx: Context, id: Long): Int {
        // Read-and-remove, so a chosen start step applies to one run only and later runs start at
        // 0.
        val v = startAt(ctx, id); prefs(ctx).edit().remove("startAt_$id").apply(); return v
    }

    fun all(ctx: Context): List<Macro> {
        // An absent list reads as empty; missing id, pkg or steps throw JSONException.
        val arr = JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val sa = o.getJSONArray("steps")
            Macro(o.getLong("id"), o.getString("pkg"),
                (0 until sa.length()).map { Step.from(sa.getJSONObject(it)) },
                o.optBoolean("repeat"), o.optInt("hits"), o.optBoolean("interrupt"))
        }
    }

    fun forPkg(ctx: Context, pkg: String) = all(ctx).filter { it.pkg == pkg }

    /** 割り込みマクロ（ステップがあるもの）。 */
    fun interrupts(ctx: Context, pkg: String) =
        forPkg(ctx, pkg).filter { it.interrupt && it.steps.isNotEmpty() }

    fun add(ctx: Context, m: Macro) {
        // New macros go first. Listeners fire twice, once from save and once from setActive.
        save(ctx, listOf(m) + all(ctx)); setActive(ctx, m)
    }

    fun update(ctx: Context, id: Long, change: (Macro) -> Macro) =
        save(ctx, all(ctx).map { if (it.id == id) change(it) else it })

    fun deleteStep(ctx: Context, id: Long, index: Int) {
        // Files are looked up before the step is removed. An out-of-range index deletes nothing
        // and leaves the steps unchanged.
        all(ctx).firstOrNull { it.id == id }?.steps?.getOrNull(index)?.let { deleteFiles(ctx, it) }
        update(ctx, id) { it.copy(steps = it.steps.filterIndexed { i, _ -> i != index }) }
    }

    fun delete(ctx: Context, id: Long) {
        all(ctx).firstOrNull { it.id == id }?.steps?.forEach { deleteFiles(ctx, it) }
        save(ctx, all(ctx).filter { it.id != id })
    }

    private fun deleteFiles(ctx: Context, s: Step) {
        listOfNotNull(s.image, s.screen).forEach { File(imageDir(ctx), it).delete() }
    }

    private fun save(ctx: Context, macros: List<Macro>) {
        val arr = JSONArray()
        macros.forEach { m ->
            arr.put(JSONObject().put("id", m.id).put("pkg", m.pkg)
                .put("steps", JSONArray().apply { m.steps.forEach { put(it.toJson()) } })
                .put("repeat", m.repeat).put("hits", m.hits).put("interrupt", m.interrupt))
        }
        // Rewrites the whole list each time. Concurrent read-modify-write callers can drop each
        // other's changes.
        prefs(ctx).edit().putString(KEY, arr.toString())
            // 旧世代（rules/sequences/learning/recording/auto）を掃除
            .remove("sequences").remove("rules").remove("learning").remove("recording").remove("auto").apply()
        notifyChanged()
    }
}
