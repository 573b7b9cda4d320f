/*
 * Finds a template image on a screenshot by shrinking both to grayscale grids with gray and
 * scanning a window around the expected position, and also scores whole-scene similarity and saves
 * or loads grids as files. find runs search up to three times: first a standard window, then the
 * template with its border trimmed, and last, if loose is set, a narrow window with looser
 * thresholds. Expected positions and returned offsets are in full-resolution px, and search
 * divides them by SCALE, so screen and template must both be built at SCALE. Every search call
 * overwrites lastBest.
 */
package jp.dorlemex.autotap

import android.graphics.Bitmap

/**
 * 画像マッチング（純Kotlin）。
 * 縮小グレー画像上で、期待位置の近傍に限ってテンプレを探索する。
 */
object Matcher {
    /** 縮小グレーの既定倍率 */
    const val SCALE = 4

    /** シーン比較用の縮小倍率 */
    const val SCENE_SCALE = 8

    /** 縮小グレー画像（w×h、行優先の輝度） */
    class Gray(val w: Int, val h: Int, val v: FloatArray)

    /** left/top=期待位置(フル解像度px), loose=狭い窓・ゆる閾値へフォールバック可,
     *  tall=縦の探索窓を画面全高に広げる（横は標準のまま）。二段探索の前段も同じ縦窓 */
    fun find(screen: Gray, tpl: Gray, left: Int, top: Int, loose: Boolean = false, tall: Boolean = false): Pair<Int, Int>? {
        /**
         * With tall, ry is screen.h*SCALE px, which search divides back to screen.h rows, so the
         * whole height is in range.
         */
        val ry = if (tall) screen.h * SCALE else RADIUS
        search(screen, tpl, left, top, RADIUS, ry, false)?.let { return it }
        // 二段探索：テンプレの四辺から幅の1/5ずつ切った中央部でもう一度探索
        val cap = tpl.w / 5
        /**
         * cap > 0 needs tpl.w ≥ 5, and the height test keeps the core's height positive.
         */
        if (cap > 0 && tpl.h > cap * 2) {
            val core = crop(tpl, cap, cap, tpl.w - cap * 2, tpl.h - cap * 2)
            // The expected position moves inward by the crop origin, so the returned offset is the
            // same as for the full template.
            search(screen, core, left + cap * SCALE, top + cap * SCALE, RADIUS, ry, false)?.let { return it }
        }
        /**
         * The loose pass uses LOOSE_RADIUS on both axes and ignores tall.
         */
        return if (loose) search(screen, tpl, left, top, LOOSE_RADIUS, LOOSE_RADIUS, true) else null
    }

    /** 矩形(x,y)-(x+w,y+h)を切り出した新Gray */
    private fun crop(g: Gray, x: Int, y: Int, w: Int, h: Int): Gray {
        val o = FloatArray(w * h)
        // i / w is the row and i % w the column. There is no bounds check, so the rectangle must
        // lie inside g.
        for (i in o.indices) o[i] = g.v[(y + i / w) * g.w + x + i % w]
        return Gray(w, h, o)
    }

    /** 直近の search の最高スコア(NCC、平坦なら平均絶対差)。参照専用 */
    @Volatile var lastBest = 0f
        private set

    // 粗相関の感度：
    // MIN_SCORE=NCCの下限・LOOSE_SCORE=ゆるフォールバック時のNCC下限・FLAT_STD=平坦テンプレ判定・
    // MAX_MEAN_DIFF=窓の平均明度差による粗篩い・MAX_FLAT_DIFF=平坦走査の平均絶対差上限・
    // LOOSE_FLAT_DIFF=同ゆるフォールバック
    private const val FLAT_STD = 4f
    private const val MIN_SCORE = 0.85f
    private const val LOOSE_SCORE = 0.5f
    private const val MAX_MEAN_DIFF = 25f
    private const val MAX_FLAT_DIFF = 10f
    private const val LOOSE_FLAT_DIFF = 20f
    private const val SCENE_MAX_MEAN_DIFF = 15f

    private const val RADIUS = 160      // 標準の探索窓(片側・フル解像度px)
    private const val LOOSE_RADIUS = 24 // 最終手段の狭い窓

    /** 同寸の2枚のGrayの正規化相関。寸法違い・平均輝度の差が大きいときは -1 */
    fun sceneSim(a: Gray, b: Gray): Float {
        if (a.w != b.w || a.h != b.h) return -1f
        val n = a.v.size
        val ma = a.v.average().toFloat()
        val mb = b.v.average().toFloat()
        // 平均輝度の差が大きければ拒否
        if (kotlin.math.abs(ma - mb) > SCENE_MAX_MEAN_DIFF) return -1f
        var dot = 0f; var va = 0f; var vb = 0f
        for (i in 0 until n) {
            val x = a.v[i] - ma; val y = b.v[i] - mb
            dot += x * y; va += x * x; vb += y * y
        }
        // どちらかが平坦なら相関は取れないので 0
        return if (va <= 1f || vb <= 1f) 0f else dot / kotlin.math.sqrt(va * vb)
    }

    /** Grayをファイルへ保存（幅・高さ＋0..255の画素バイト列） */
    fun save(g: Gray, f: java.io.File) {
        // Layout: width and height as big-endian ints, then w*h bytes in row-major order.
        java.io.DataOutputStream(java.io.BufferedOutputStream(f.outputStream())).use {
            it.writeInt(g.w); it.writeInt(g.h)
            // Fractions are truncated, so a loaded grid holds whole values only.
            val b = ByteArray(g.v.size) { i -> g.v[i].toInt().coerceIn(0, 255).toByte() }
            it.write(b)
        }
    }

    /** save したGrayを読む。失敗時は null */
    fun load(f: java.io.File): Gray? = runCatching {
        java.io.DataInputStream(java.io.BufferedInputStream(f.inputStream())).use {
            val w = it.readInt(); val h = it.readInt()
            val b = ByteArray(w * h); it.readFully(b)
            Gray(w, h, FloatArray(w * h) { i -> (b[i].toInt() and 0xff).toFloat() })
        }
    }.getOrNull()

    /** ARGBビットマップを縮小グレー化（scale×scale格子の輝度平均） */
    fun gray(b: Bitmap, scale: Int = SCALE): Gray {
        val w = maxOf(1, b.width / scale)
        val h = maxOf(1, b.height / scale)
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        val g = FloatArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                var s = 0f
                for (dy in 0 until scale) {
                    // Clamping only matters when the bitmap side is smaller than scale, which
                    // forces that grid side to 1. Otherwise (h-1)*scale+scale-1 stays inside the
                    // image.
                    val yy = minOf(y * scale + dy, b.height - 1)
                    val row = yy * b.width
                    for (dx in 0 until scale) {
                        val xx = minOf(x * scale + dx, b.width - 1)
                        val c = px[row + xx]
                        // Luma weights 0.299/0.587/0.114 on R, G and B. Alpha is ignored.
                        s += (c shr 16 and 0xff) * 0.299f + (c shr 8 and 0xff) * 0.587f + (c and 0xff) * 0.114f
                    }
                }
                g[y * w + x] = s / (scale * scale)
            }
        }
        return Gray(w, h, g)
    }

    /** 顕著テンプレは正規化相互相関(NCC)、平坦(低分散)テンプレは平均絶対差で探索。
     *  戻りは期待位置からのずれ(フル解像度px)、閾値に届かなければ null */
    private fun search(
        screen: Gray, tpl: Gray, ex: Int, ey: Int,
        radiusX: Int, radiusY: Int, loose: Boolean,
    ): Pair<Int, Int>? {
        val tw = tpl.w; val th = tpl.h; val n = tw * th
        val tm = tpl.v.average().toFloat()
        val td = FloatArray(n) { tpl.v[it] - tm }
        val tvar = td.sumOf { (it * it).toDouble() }.toFloat()
        // Flat means the per-pixel standard deviation is below 4 gray levels.
        val flat = kotlin.math.sqrt(tvar / n) < FLAT_STD        // 分散寡少＝平坦（ほぼ同一色）
        // 平坦は距離最小、NCCはスコア最大で選ぶ
        var best = if (flat) Float.MAX_VALUE else -2f; var bx = 0; var by = 0
        // Example: ex=400 gives cell 100, and RADIUS 160 gives 40 cells on each side.
        val ncx = ex / SCALE; val ncy = ey / SCALE
        val rx = radiusX / SCALE; val ry = radiusY / SCALE
        // If the template is larger than the screen, max < min, no window is scored, and best
        // stays at a value that fails the threshold, so the result is null.
        val yMin = maxOf(0, ncy - ry); val yMax = minOf(screen.h - th, ncy + ry)
        val xMin = maxOf(0, ncx - rx); val xMax = minOf(screen.w - tw, ncx + rx)
        var cy = yMin
        while (cy <= yMax) {
            var cx = xMin
            while (cx <= xMax) {
                if (flat) {
                    // 平均絶対差（小さいほど近い）
                    var d = 0f
                    for (y in 0 until th) {
                        val so = (cy + y) * screen.w + cx; val off = tw * y
                        for (xx in 0 until tw) d += kotlin.math.abs(screen.v[so + xx] - tpl.v[off + xx])
                    }
                    d /= n
                    // Strict < and > keep the first best window in row-major order.
                    if (d < best) { best = d; bx = cx; by = cy }
                } else {
                    var sw = 0f; var sq = 0f; var dt = 0f
                    for (y in 0 until th) {
                        val so = (cy + y) * screen.w + cx; val off = tw * y
                        for (xx in 0 until tw) {
                            val sv = screen.v[so + xx]
                            sw += sv; sq += sv * sv; dt += td[off + xx] * sv
                        }
                    }
                    // svar equals n times the window's variance.
                    val svar = sq - sw * sw / n
                    if (svar <= 1f) { cx++; continue }
                    // 窓の平均明度がテンプレと乖離しすぎなら候補外
                    if (kotlin.math.abs(sw / n - tm) > MAX_MEAN_DIFF) { cx++; continue }
                    // td sums to zero, so dt equals the centered cross-product, and s is a true
                    // NCC in [-1, 1].
                    val s = dt / kotlin.math.sqrt(tvar * svar)
                    if (s > best) { best = s; bx = cx; by = cy }
                }
                cx++
            }
            cy++
        }
        lastBest = best
        val ok = if (flat) best <= (if (loose) LOOSE_FLAT_DIFF else MAX_FLAT_DIFF)
                 else best >= (if (loose) LOOSE_SCORE else MIN_SCORE)
        // The offset is a multiple of SCALE. Example: bx=103 and ncx=100 give 12 px.
        return if (ok) Pair((bx - ncx) * SCALE, (by - ncy) * SCALE) else null
    }
}
