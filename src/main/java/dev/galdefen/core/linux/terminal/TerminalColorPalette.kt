/*
 * Converts the emulator's packed cell colors into opaque ARGB ints. resolveArgb tests each value
 * in this order: DEFAULT_COLOR, then a 24-bit RGB tagged with TRUECOLOR_MASK by encodeTrueColor,
 * then an index into the 16 theme colors or the xterm 256-color table.
 */
package dev.galdefen.core.linux.terminal

/**
 * Maps [TerminalEmulator] color indices / encoded RGB values to Android [Int] ARGB.
 */
object TerminalColorPalette {

    /**
     * Bit 24 sits just above the 24 RGB bits, so a tagged value never falls in 0..255.
     */
    private const val TRUECOLOR_MASK = 0x1000000

    const val DEFAULT_COLOR: Int = -1

    /**
     * Each channel is masked to 8 bits first, so (255, 128, 0) gives 0x1FF8000.
     */
    fun encodeTrueColor(r: Int, g: Int, b: Int): Int {
        return TRUECOLOR_MASK or ((r and 0xff) shl 16) or ((g and 0xff) shl 8) or (b and 0xff)
    }

    fun resolveArgb(
        encoded: Int,
        isForeground: Boolean,
        darkTheme: Boolean
    ): Int {
        // This check must come before the truecolor test, because -1 has every bit set, bit 24
        // included.
        if (encoded == DEFAULT_COLOR) {
            return if (darkTheme) {
                if (isForeground) 0xFFE6EDF3.toInt() else 0xFF0D1117.toInt()
            } else {
                if (isForeground) 0xFF1F2328.toInt() else 0xFFF6F8FA.toInt()
            }
        }

        // The tag is dropped and full alpha added, so 0x1FF8000 becomes 0xFFFF8000.
        if ((encoded and TRUECOLOR_MASK) != 0) {
            val rgb = encoded and 0x00FFFFFF
            return (0xFF shl 24) or rgb
        }

        return when {
            encoded in 0..15 -> resolveAnsi16(encoded, darkTheme)
            encoded in 16..255 -> xterm256Extra[encoded - 16]
            else -> if (isForeground) 0xFFE6EDF3.toInt() else 0xFF0D1117.toInt()
        }
    }

    private val darkAnsi16 = intArrayOf(
        0xFF1E222A.toInt(), 0xFFE06C75.toInt(), 0xFF98C379.toInt(), 0xFFE5C07B.toInt(),
        0xFF61AFEF.toInt(), 0xFFC678DD.toInt(), 0xFF56B6C2.toInt(), 0xFFABB2BF.toInt(),
        0xFF5C6370.toInt(), 0xFFFF7B86.toInt(), 0xFFB5E890.toInt(), 0xFFFFD88A.toInt(),
        0xFF7BC6FF.toInt(), 0xFFDF93F8.toInt(), 0xFF6FD3DF.toInt(), 0xFFFFFFFF.toInt()
    )

    private val lightAnsi16 = intArrayOf(
        0xFF24292F.toInt(), 0xFFCF222E.toInt(), 0xFF116329.toInt(), 0xFF9A6700.toInt(),
        0xFF0969DA.toInt(), 0xFF8250DF.toInt(), 0xFF1B7C83.toInt(), 0xFF6E7781.toInt(),
        0xFF57606A.toInt(), 0xFFA40E26.toInt(), 0xFF1A7F37.toInt(), 0xFFBF8700.toInt(),
        0xFF218BFF.toInt(), 0xFFA475F9.toInt(), 0xFF3192AA.toInt(), 0xFF8C959F.toInt()
    )

    /**
     * Built once, on first use. The table holds entries 16..255 from offset 0, which is why
     * resolveArgb subtracts 16.
     */
    private val xterm256Extra: IntArray by lazy {
        IntArray(240) { i ->
            val idx = 16 + i
            // Indices 16..231 form a 6x6x6 cube with channel levels 0, 95, 135, 175, 215 and 255.
            // For example, 196 gives c = 180, r = 5, g = 0, b = 0, so 0xFFFF0000.
            if (idx < 232) {
                val c = idx - 16
                val r = c / 36
                val g = (c % 36) / 6
                val b = c % 6
                fun level(v: Int) = if (v == 0) 0 else 55 + v * 40
                val rr = level(r)
                val gg = level(g)
                val bb = level(b)
                (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
            } else {
                // Indices 232..255 form a gray ramp from 8 to 238 in steps of 10.
                val gray = (idx - 232) * 10 + 8
                (0xFF shl 24) or (gray shl 16) or (gray shl 8) or gray
            }
        }
    }

    private fun resolveAnsi16(index: Int, darkTheme: Boolean): Int {
        return if (darkTheme) darkAnsi16[index] else lightAnsi16[index]
    }
}
