package jp.dorlemex.autotap

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

/**
 * マクロの1ステップ（＝自動化が再現する1手）。
 *   - 点列 points と区間間隔 gapMs
 *   - byTime=false：画面イメージ（テンプレ）が出るまで待つ
 *   - byTime=true ：画像を見ず、記録した間隔だけ待つ
 */
data class Step(
    val points: List<Point>,
    val gapMs: Long,
    val byTime: Boolean,
    val image: String?,       // テンプレ画像のファイル名（filesDir/templates/）
    val imgLeft: Int,         // テンプレの画面上の位置
    val imgTop: Int,
    val screen: String? = null // この手を押した時の画面
) {
    /**
     * First and last points under 40 px apart count as a tap, e.g. (0,0)→(30,20) is about 36 px.
     * Throws if points is empty.
     */
    val isTap get() = points.first().let { p ->
        hypot((points.last().x - p.x).toDouble(), (points.last().y - p.y).toDouble()).toFloat() < 40f
    }
    val label get() = if (isTap) "タップ" else "スライド"
    /** 画像が出るまで待つ手か。 */
    val waitsForImage get() = !byTime && image != null

    fun toJson() = JSONObject()
        .put("points", JSONArray().apply { points.forEach {
            // Each point is stored as [x, y, t]; from reads the same order.
            put(JSONArray().put(it.x.toDouble()).put(it.y.toDouble()).put(it.t)) } })
        .put("gapMs", gapMs).put("byTime", byTime)
        .put("image", image ?: "").put("imgLeft", imgLeft).put("imgTop", imgTop)
        .put("screen", screen ?: "")

    companion object {
        fun from(o: JSONObject): Step {
            val pa = o.getJSONArray("points")
            return Step(
                (0 until pa.length()).map { val a = pa.getJSONArray(it)
                    Point(a.getDouble(0).toFloat(), a.getDouble(1).toFloat(), a.getLong(2)) },
                o.getLong("gapMs"), o.optBoolean("byTime"),
                o.optString("image").ifEmpty { null }, o.optInt("imgLeft"), o.optInt("imgTop"),
                o.optString("screen").ifEmpty { null })
        }
    }
}
