package dev.galdefen.core.linux.terminal

/**
 * Keys without a printable character; [KeyEncoder.encodeSpecialKey] turns each into its bytes.
 */
enum class SpecialKey {
    ESC, TAB, ENTER, BACKSPACE,
    UP, DOWN, LEFT, RIGHT,
    HOME, END, PAGE_UP, PAGE_DOWN, INSERT, DELETE,
    F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12
}
