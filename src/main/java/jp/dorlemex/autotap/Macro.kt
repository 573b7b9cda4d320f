package jp.dorlemex.autotap

/** マクロ：操作列 */
data class Macro(val id: Long, val pkg: String, val steps: List<Step>, val repeat: Boolean, val hits: Int, val interrupt: Boolean = false)
