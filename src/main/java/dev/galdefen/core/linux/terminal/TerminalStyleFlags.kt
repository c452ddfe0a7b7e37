package dev.galdefen.core.linux.terminal

/**
 * Bit flags for terminal cell styles.
 */
object TerminalStyleFlags {
    /**
     * Each style is its own bit, so styles combine with or and are tested with and.
     */
    const val BOLD = 1
    const val DIM = 1 shl 1
    const val ITALIC = 1 shl 2
    const val UNDERLINE = 1 shl 3
    const val INVERSE = 1 shl 4
    const val STRIKETHROUGH = 1 shl 5
}
