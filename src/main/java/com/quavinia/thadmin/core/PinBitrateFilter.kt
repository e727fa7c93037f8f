/*
 * Maps one SDP line to its replacement. Only a line that fmtp matches, and whose captured payload
 * type is in videoPts, is rewritten; every other line is returned unchanged.
 */
package com.quavinia.thadmin.core

/** 改写视频 PT 的 a=fmtp 行，写入或补齐 want 中的参数。 */
internal class PinBitrateFilter(
    private val fmtp: Regex,
    private val videoPts: HashSet<String>,
    private val want: List<Pair<String, String>>,
) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        // 仅处理视频 PT 的 fmtp 行：已有的键替换取值，缺少的键追加在末尾。
        val m = fmtp.find(line)
        if (m != null && m.groupValues[1] in videoPts) {
            var p = m.groupValues[2]
            val add = mutableListOf<String>()
            for ((k, v) in want) {
                // Only numeric values are replaced. For example, with want [("max", "800")],
                // "max=300;x=1" becomes "max=800;x=1", "x=1" becomes "x=1;max=800", and blank
                // parameters become "max=800".
                val re = Regex("$k=\\d+")
                if (re.containsMatchIn(p)) p = re.replace(p, "$k=$v") else add += "$k=$v"
            }
            if (add.isNotEmpty()) p = if (p.isBlank()) add.joinToString(";") else "$p;${add.joinToString(";")}"
            return "a=fmtp:${m.groupValues[1]} $p"
        }
        return line
    }
}
