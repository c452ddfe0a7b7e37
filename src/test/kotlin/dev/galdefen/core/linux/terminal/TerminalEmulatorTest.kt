package dev.galdefen.core.linux.terminal

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalEmulatorTest {

    private val replies = StringBuilder()
    private var title = ""

    private fun emulator(rows: Int, cols: Int) =
        TerminalEmulator(rows, cols, { replies.append(String(it)) }, { title = it })

    private fun TerminalEmulator.feed(text: String) = processBytes(text.toByteArray())

    private fun TerminalEmulator.TerminalSnapshot.lines() =
        (scrollbackLines + visibleLines).map { line -> line.cells.joinToString("") { it.text }.trimEnd() }

    @Test
    fun printsWrapsAndScrollsIntoScrollback() {
        val emu = emulator(3, 5)
        // A full line leaves the wrap pending, so CR LF right after it adds no blank line.
        emu.feed("abcdefg\r\n12345\r\nx\r\ny")
        val snap = emu.snapshot
        assertEquals(listOf("abcde", "fg", "12345", "x", "y"), snap.lines())
        assertEquals(2, snap.scrollbackCount)
        assertEquals(2 to 1, snap.cursorRow to snap.cursorCol)

        emu.feed("\u001B[?7l\rabcdefg")
        assertEquals("abcdg", emu.snapshot.lines().last())
    }

    @Test
    fun sgrSetsStylesAndColours() {
        val emu = emulator(2, 10)
        emu.feed("\u001B[1;2;3;4;7;9;31;42mA\u001B[22;23;24;27;29;38;5;196;48;2;255;128;0mB")
        emu.feed("\u001B[38:2::1:2:3;104mC\u001B[mD")
        val cells = emu.snapshot.visibleLines[0].cells
        assertEquals(Triple(0x3F, 1, 2), Triple(cells[0].style, cells[0].fg, cells[0].bg))
        val orange = TerminalColorPalette.encodeTrueColor(255, 128, 0)
        assertEquals(Triple(0, 196, orange), Triple(cells[1].style, cells[1].fg, cells[1].bg))
        assertEquals(TerminalColorPalette.encodeTrueColor(1, 2, 3) to 12, cells[2].fg to cells[2].bg)
        assertEquals(-1 to -1, cells[3].fg to cells[3].bg)
    }

    @Test
    fun cursorMovesEditAndErase() {
        val emu = emulator(4, 10)
        emu.feed("0123456789\u001B[1;3H\u001B[2@")
        assertEquals("01  234567", emu.snapshot.lines()[0])
        emu.feed("\u001B[2P\u001B[4G\u001B[2X")
        assertEquals("012  567", emu.snapshot.lines()[0])
        emu.feed("\u001B[4C\u001B[K\u001B[3;5Hab\u001B[A\u001B[3Dc\u001B[B\u001B[2Cd")
        assertEquals(listOf("012  56", "   c", "    abd", ""), emu.snapshot.lines())
        emu.feed("\u001B[2;3H\u001B[1J\u001B[3;6H\u001B[J")
        assertEquals(listOf("", "   c", "    a", ""), emu.snapshot.lines())
    }

    @Test
    fun scrollRegionKeepsLinesOutsideIt() {
        val emu = emulator(5, 4)
        emu.feed("1\r\n2\r\n3\r\n4\r\n5\u001B[2;4r\u001B[4;1H\n")
        assertEquals(listOf("1", "3", "4", "", "5"), emu.snapshot.lines())
        emu.feed("\u001B[2;1H\u001BM\u001B[3;1H\u001B[M")
        assertEquals(listOf("1", "", "4", "", "5"), emu.snapshot.lines())
        assertEquals(0, emu.snapshot.scrollbackCount)
    }

    @Test
    fun alternateScreenRestoresMainScreenAndCursor() {
        val emu = emulator(3, 10)
        emu.feed("a\r\nb\r\nc\r\nhello")
        emu.feed("\u001B[?1049h\u001B[2;2Hvim")
        val alt = emu.snapshot
        assertTrue(alt.isAlternateScreen)
        assertEquals(listOf("", " vim", ""), alt.lines())
        emu.feed("\u001B[?1049l")
        val main = emu.snapshot
        assertFalse(main.isAlternateScreen)
        assertEquals(listOf("a", "b", "c", "hello"), main.lines())
        assertEquals(2 to 5, main.cursorRow to main.cursorCol)
    }

    @Test
    fun decodesSplitUtf8AndWideAndCombiningCharacters() {
        val emu = emulator(2, 10)
        val bytes = "\u00E9中e\u0301x".toByteArray()
        emu.processBytes(bytes, 1)
        emu.processBytes(bytes.copyOfRange(1, bytes.size))
        val cells = emu.snapshot.visibleLines[0].cells
        assertEquals(listOf("\u00E9", "中", "", "e\u0301", "x"), cells.take(5).map { it.text })
        assertEquals(listOf(1, 2, 0, 1, 1), cells.take(5).map { it.width })
        assertEquals(5, emu.snapshot.cursorCol)
    }

    @Test
    fun resizeMovesLinesThroughScrollback() {
        val emu = emulator(3, 6)
        emu.feed("a\r\nb\r\nc")
        emu.resize(2, 4)
        assertEquals(listOf("a", "b", "c"), emu.snapshot.lines())
        assertEquals(1 to 1, emu.snapshot.scrollbackCount to emu.snapshot.cursorRow)
        emu.resize(3, 6)
        assertEquals(0 to 2, emu.snapshot.scrollbackCount to emu.snapshot.cursorRow)
    }

    @Test
    fun answersQueriesAndReportsTitle() {
        val emu = emulator(5, 20)
        emu.feed("\u001B]0;first\u0007")
        assertEquals("first", title)
        emu.feed("\u001B]2;sec\u001B\\ond\u001B[5n\u001B[3;5H\u001B[6n\u001B[c")
        assertEquals("sec", title)
        assertEquals("\u001B[0n\u001B[3;5R\u001B[?1;2c", replies.toString())
    }

    @Test
    fun decModesDriveKeyEncoding() {
        val emu = emulator(2, 10)
        emu.feed("\u001B[?1;2004h")
        assertTrue(emu.bracketedPasteMode)
        assertArrayEquals("\u001BOA".toByteArray(),
            KeyEncoder.encodeSpecialKey(SpecialKey.UP, applicationCursorKeys = emu.applicationCursorKeys))
        emu.feed("\u001B[?1l\u001B[?25l")
        assertArrayEquals("\u001B[A".toByteArray(),
            KeyEncoder.encodeSpecialKey(SpecialKey.UP, applicationCursorKeys = emu.applicationCursorKeys))
        assertFalse(emu.snapshot.cursorVisible)
    }
}
