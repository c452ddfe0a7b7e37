/*
 * Turns keyboard input into the bytes a terminal program reads from its pty. encodeAndroidKeyEvent
 * is the entry point for Android key events. It merges on-screen Ctrl/Alt toggles with the event's
 * own modifiers, then sends navigation, editing and function keys to encodeSpecialKey and any key
 * that yields a character to encodeTextInput. The object keeps no state.
 */
package dev.galdefen.core.linux.terminal

import android.view.KeyEvent

object KeyEncoder {

    fun encodeSpecialKey(
        key: SpecialKey,
        ctrl: Boolean = false,
        alt: Boolean = false,
        applicationCursorKeys: Boolean = false
    ): ByteArray {
        // Cursor keys, Home and End switch between the ESC [ form and the ESC O form when
        // application cursor mode is on. Every other key has one fixed sequence.
        val sequence = when (key) {
            SpecialKey.ESC -> "\u001B"
            SpecialKey.TAB -> "\t"
            SpecialKey.ENTER -> "\r"
            SpecialKey.BACKSPACE -> "\u007F"
            SpecialKey.UP -> if (applicationCursorKeys) "\u001BOA" else "\u001B[A"
            SpecialKey.DOWN -> if (applicationCursorKeys) "\u001BOB" else "\u001B[B"
            SpecialKey.RIGHT -> if (applicationCursorKeys) "\u001BOC" else "\u001B[C"
            SpecialKey.LEFT -> if (applicationCursorKeys) "\u001BOD" else "\u001B[D"
            SpecialKey.HOME -> if (applicationCursorKeys) "\u001BOH" else "\u001B[H"
            SpecialKey.END -> if (applicationCursorKeys) "\u001BOF" else "\u001B[F"
            SpecialKey.PAGE_UP -> "\u001B[5~"
            SpecialKey.PAGE_DOWN -> "\u001B[6~"
            SpecialKey.INSERT -> "\u001B[2~"
            SpecialKey.DELETE -> "\u001B[3~"
            SpecialKey.F1 -> "\u001BOP"
            SpecialKey.F2 -> "\u001BOQ"
            SpecialKey.F3 -> "\u001BOR"
            SpecialKey.F4 -> "\u001BOS"
            SpecialKey.F5 -> "\u001B[15~"
            SpecialKey.F6 -> "\u001B[17~"
            SpecialKey.F7 -> "\u001B[18~"
            SpecialKey.F8 -> "\u001B[19~"
            SpecialKey.F9 -> "\u001B[20~"
            SpecialKey.F10 -> "\u001B[21~"
            SpecialKey.F11 -> "\u001B[23~"
            SpecialKey.F12 -> "\u001B[24~"
        }
        // Alt is expressed as a leading ESC, and only for sequences that don't already start with
        // ESC. Here that means TAB, ENTER and BACKSPACE, so Alt+Enter becomes ESC CR.
        return if (alt && !sequence.startsWith("\u001B")) {
            ("\u001B$sequence").toByteArray(Charsets.UTF_8)
        } else {
            sequence.toByteArray(Charsets.UTF_8)
        }
    }

    fun encodeTextInput(
        text: String,
        ctrl: Boolean,
        alt: Boolean
    ): ByteArray {
        // Empty text gives an empty array, not a lone ESC when Alt is set.
        if (text.isEmpty()) return ByteArray(0)

        // With no modifiers, multi-character IME text goes out in a single UTF-8 conversion.
        if (!ctrl && !alt) {
            return text.toByteArray(Charsets.UTF_8)
        }

        val out = mutableListOf<Byte>()
        for (ch in text) {
            // Ctrl maps letters of either case to 1..26 and a few punctuation characters to the
            // remaining C0 codes, with '?' going to DEL. For example, Ctrl+c gives 99 - 97 + 1 =
            // 3. Any other character gets null and is sent as itself.
            val ctrlByte = when {
                !ctrl -> null
                ch in 'a'..'z' -> (ch.code - 'a'.code + 1)
                ch in 'A'..'Z' -> (ch.code - 'A'.code + 1)
                ch == '@' || ch == ' ' -> 0
                ch == '[' -> 27
                ch == '\\' -> 28
                ch == ']' -> 29
                ch == '^' -> 30
                ch == '_' -> 31
                ch == '?' -> 127
                else -> null
            }

            // Alt puts ESC before every character, so Ctrl+Alt with the text a yields the bytes
            // 27, 1.
            if (alt) {
                out += 27.toByte()
            }

            if (ctrlByte != null) {
                out += ctrlByte.toByte()
            } else {
                // Characters without a Ctrl mapping keep their full UTF-8 encoding, which may be
                // several bytes.
                out += ch.toString().toByteArray(Charsets.UTF_8).toList()
            }
        }

        return out.toByteArray()
    }

    fun encodeAndroidKeyEvent(
        keyCode: Int,
        event: KeyEvent,
        softCtrl: Boolean,
        softAlt: Boolean,
        applicationCursorKeys: Boolean
    ): ByteArray? {
        val alt = softAlt || event.isAltPressed
        val ctrl = softCtrl || event.isCtrlPressed

        val special = when (keyCode) {
            KeyEvent.KEYCODE_ESCAPE -> SpecialKey.ESC
            KeyEvent.KEYCODE_TAB -> SpecialKey.TAB
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> SpecialKey.ENTER
            KeyEvent.KEYCODE_DEL -> SpecialKey.BACKSPACE
            KeyEvent.KEYCODE_FORWARD_DEL -> SpecialKey.DELETE
            KeyEvent.KEYCODE_INSERT -> SpecialKey.INSERT
            KeyEvent.KEYCODE_DPAD_UP -> SpecialKey.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> SpecialKey.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> SpecialKey.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> SpecialKey.RIGHT
            KeyEvent.KEYCODE_MOVE_HOME -> SpecialKey.HOME
            KeyEvent.KEYCODE_MOVE_END -> SpecialKey.END
            KeyEvent.KEYCODE_PAGE_UP -> SpecialKey.PAGE_UP
            KeyEvent.KEYCODE_PAGE_DOWN -> SpecialKey.PAGE_DOWN
            KeyEvent.KEYCODE_F1 -> SpecialKey.F1
            KeyEvent.KEYCODE_F2 -> SpecialKey.F2
            KeyEvent.KEYCODE_F3 -> SpecialKey.F3
            KeyEvent.KEYCODE_F4 -> SpecialKey.F4
            KeyEvent.KEYCODE_F5 -> SpecialKey.F5
            KeyEvent.KEYCODE_F6 -> SpecialKey.F6
            KeyEvent.KEYCODE_F7 -> SpecialKey.F7
            KeyEvent.KEYCODE_F8 -> SpecialKey.F8
            KeyEvent.KEYCODE_F9 -> SpecialKey.F9
            KeyEvent.KEYCODE_F10 -> SpecialKey.F10
            KeyEvent.KEYCODE_F11 -> SpecialKey.F11
            KeyEvent.KEYCODE_F12 -> SpecialKey.F12
            else -> null
        }

        // Special keys are resolved from the key code before any character lookup, so Enter and
        // Tab never reach the text path.
        if (special != null) {
            return encodeSpecialKey(
                key = special,
                ctrl = ctrl,
                alt = alt,
                applicationCursorKeys = applicationCursorKeys
            )
        }

        // Strip Ctrl and Alt so the base character is resolved; modifiers are applied in encodeTextInput
        val unicode = event.getUnicodeChar(
            event.metaState and (KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_MASK).inv()
        )
        // Zero means the key produces no character. Character.toChars turns code points above the
        // BMP into a surrogate pair before UTF-8 encoding.
        if (unicode > 0) {
            val text = String(Character.toChars(unicode))
            return encodeTextInput(text = text, ctrl = ctrl, alt = alt)
        }

        // Null means the event produced no terminal input, for example a bare Shift press.
        return null
    }
}
