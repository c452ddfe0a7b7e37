/*
 * Models an xterm-style terminal screen. Bytes from processBytes are decoded from UTF-8 into code
 * points. The consume state machine sorts them into printable text, C0 controls, ESC, CSI and OSC
 * sequences, which change a grid of Cell arrays. There is a main grid and an alternate grid, and
 * `lines` points at the active one. Lines scrolled off the top of a region that starts at row 0 on
 * the main screen go into a bounded scrollback deque. Cursor position, pending wrap, current
 * attributes and the scroll region are shared by print, the scrolling helpers and dispatch.
 * processBytes, resize and snapshot are synchronized, and the private helpers assume the lock is
 * already held.
 */
package dev.galdefen.core.linux.terminal

/**
 * An xterm-style screen model fed with the bytes a PTY produces.
 *
 * [processBytes] runs on the reader thread while the UI reads [snapshot]; both lock this object,
 * and a snapshot never changes once taken. Replies to terminal queries go to [writeCallback].
 */
class TerminalEmulator(
    rows: Int,
    cols: Int,
    private val writeCallback: (ByteArray) -> Unit,
    private val titleChangeCallback: (String) -> Unit
) {
    /**
     * A wide character takes a cell of width 2 followed by an empty cell of width 0. Combining
     * characters are appended to the [text] of the cell they follow.
     */
    data class Cell(val text: String, val width: Int, val style: Int, val fg: Int, val bg: Int)

    /**
     * One row of cells. snapshot builds it from a copy of the grid array, so later edits to the
     * grid do not show in it.
     */
    class SnapshotLine(val cells: List<Cell>)

    /**
     * [scrollbackLines] are oldest first and stay empty on the alternate screen.
     */
    class TerminalSnapshot(
        val rows: Int,
        val visibleLines: List<SnapshotLine>,
        val scrollbackLines: List<SnapshotLine>,
        val isAlternateScreen: Boolean,
        val cursorRow: Int,
        val cursorCol: Int,
        val cursorVisible: Boolean
    ) {
        val scrollbackCount: Int get() = scrollbackLines.size
    }

    /**
     * State stored by ESC 7 or CSI s and brought back by ESC 8 or CSI u; one is kept per screen in
     * [saved].
     */
    private data class SavedCursor(
        val row: Int, val col: Int, val style: Int, val fg: Int, val bg: Int, val lineDrawing: Boolean
    )

    /**
     * GROUND prints characters. ESC follows 0x1B. ESC_INTER waits for the final byte after an
     * intermediate such as '('. CSI gathers parameter bytes. OSC gathers text until BEL or ESC.
     * STRING discards everything up to its terminator.
     */
    private enum class State { GROUND, ESC, ESC_INTER, CSI, OSC, STRING }

    /**
     * Volatile so other threads can read the size without taking the lock; only resize assigns it
     * after construction.
     */
    @Volatile
    var rows = rows
        private set
    @Volatile
    var cols = cols
        private set
    /**
     * Set by DEC private mode 1 and read without the lock.
     */
    @Volatile
    var applicationCursorKeys = false
        private set
    /**
     * Set by DEC private mode 2004.
     */
    @Volatile
    var bracketedPasteMode = false
        private set

    /**
     * altLines starts out sharing mainLines, but reset in init gives both their own blank grids
     * before any use.
     */
    private var mainLines = ArrayList<Array<Cell>>()
    private var altLines = mainLines
    /**
     * The active grid, which is mainLines or altLines; every drawing helper writes through it.
     */
    private var lines = mainLines
    private var alternate = false
    /**
     * Oldest line first; pushScrollback caps it at MAX_SCROLLBACK.
     */
    private val scrollback = ArrayDeque<SnapshotLine>()

    /**
     * Zero-based cursor. After a character is printed in the last column, col stays at cols - 1
     * and wrapPending records the wrap.
     */
    private var row = 0
    private var col = 0
    /** Set after printing in the last column: the next printable character wraps first. */
    private var wrapPending = false
    /**
     * Bit flags from TerminalStyleFlags. fg and bg are palette indexes 0..255, a value from
     * TerminalColorPalette.encodeTrueColor, or DEFAULT.
     */
    private var style = 0
    private var fg = DEFAULT
    private var bg = DEFAULT
    /**
     * When set, print maps 0x60..0x7E through DEC_GRAPHICS.
     */
    private var lineDrawing = false
    /**
     * Inclusive scroll region rows. CSI r sets them, and resize and reset restore the full screen.
     */
    private var top = 0
    private var bottom = 0
    private var autowrap = true
    private var insertMode = false
    private var cursorVisible = true
    /** DECSC slots of the main and the alternate screen. */
    private val saved = arrayOfNulls<SavedCursor>(2)
    /**
     * The last printed code point, taken before the line-drawing mapping, which CSI b repeats; -1
     * means none yet.
     */
    private var lastChar = -1

    private var state = State.GROUND
    /**
     * Text of the sequence being parsed. For CSI and OSC it grows to at most MAX_SEQ characters.
     */
    private val seq = StringBuilder()
    /**
     * Set by dispatch, then read by arg, sgr and extendedColor for the same sequence.
     */
    private var params: List<String> = emptyList()
    /**
     * utf8Left counts the continuation bytes still expected, and utf8Code holds the bits gathered
     * so far.
     */
    private var utf8Left = 0
    private var utf8Code = 0

    init {
        // Builds both grids at the constructor size and sets bottom to rows - 1.
        reset()
    }

    val snapshot: TerminalSnapshot
        /**
         * Each visible line is copied with toList, so the snapshot keeps its content while the
         * reader thread goes on writing.
         */
        @Synchronized get() = TerminalSnapshot(
            rows = rows,
            visibleLines = lines.map { SnapshotLine(it.toList()) },
            scrollbackLines = if (alternate) emptyList() else scrollback.toList(),
            isAlternateScreen = alternate,
            cursorRow = row,
            cursorCol = col,
            cursorVisible = cursorVisible
        )

    /**
     * UTF-8 sequences may be split between calls; the decoder keeps the unfinished part.
     */
    @Synchronized
    fun processBytes(bytes: ByteArray, count: Int = bytes.size) {
        // count lets a caller pass a reused buffer that is only partly filled.
        for (i in 0 until count) {
            // Example: E2 82 AC gives utf8Code 0x2 after the lead byte, then (0x2 shl 6) or 0x2 =
            // 0x82, then (0x82 shl 6) or 0x2C = 0x20AC, which is passed to consume.
            val b = bytes[i].toInt() and 0xFF
            if (utf8Left > 0) {
                if ((b and 0xC0) == 0x80) {
                    utf8Code = (utf8Code shl 6) or (b and 0x3F)
                    if (--utf8Left == 0) consume(utf8Code)
                    continue
                }
                // A sequence cut short shows as U+FFFD, and this byte starts afresh.
                utf8Left = 0
                consume(0xFFFD)
            }
            // The lead bytes 0xC0, 0xC1 and 0xF5..0xFF, and any continuation byte without a lead
            // byte, each give U+FFFD. consume also replaces surrogates and values above 0x10FFFF.
            when (b) {
                in 0x00..0x7F -> consume(b)
                in 0xC2..0xDF -> { utf8Code = b and 0x1F; utf8Left = 1 }
                in 0xE0..0xEF -> { utf8Code = b and 0x0F; utf8Left = 2 }
                in 0xF0..0xF4 -> { utf8Code = b and 0x07; utf8Left = 3 }
                else -> consume(0xFFFD)
            }
        }
    }

    /**
     * The main screen keeps the cursor's line in view: rows below the cursor go first, then rows
     * above it move into scrollback. Growing takes lines back from scrollback.
     */
    @Synchronized
    fun resize(rows: Int, cols: Int) {
        // Sizes below 1 and unchanged sizes are ignored.
        if (rows < 1 || cols < 1 || (rows == this.rows && cols == this.cols)) return
        // On the alternate screen the main screen's cursor is not live, so the row in its DECSC
        // slot, or 0, is the row kept in view.
        val mainKeep = if (alternate) saved[0]?.row ?: 0 else row
        val (main, mainShift) = refit(mainLines, mainKeep, rows, cols, toScrollback = true)
        // Alternate-screen lines never go to scrollback and are never pulled back from it.
        val (alt, altShift) = refit(altLines, if (alternate) row else 0, rows, cols, toScrollback = false)
        // The shift moves the cursor, or the saved main-screen row, by the lines lost or gained
        // above it. Example: 24 rows to 20 with the cursor on row 22 drops row 23 first, then
        // sends 3 top rows to scrollback, so row becomes 19.
        if (alternate) {
            row -= altShift
            saved[0] = saved[0]?.let { it.copy(row = it.row - mainShift) }
        } else {
            row -= mainShift
        }
        mainLines = main
        altLines = alt
        lines = if (alternate) alt else main
        this.rows = rows
        this.cols = cols
        // The scroll region always goes back to the full new height.
        top = 0
        bottom = rows - 1
        // Clamps the cursor after the shift so it still lies on the grid.
        row = row.coerceIn(0, rows - 1)
        col = col.coerceAtMost(cols - 1)
        wrapPending = false
    }

    /**
     * Returns the new grid and the net number of lines that left the top: positive when rows went
     * to scrollback, negative when they came back. Example: growing from 20 to 24 rows with 10
     * scrollback lines pulls 4 back, so shift is -4 and the cursor moves down 4.
     */
    private fun refit(
        old: List<Array<Cell>>, keepRow: Int, rows: Int, cols: Int, toScrollback: Boolean
    ): Pair<ArrayList<Array<Cell>>, Int> {
        // Each line is cut or padded to the new width; text is not rewrapped.
        val out = ArrayList(old.map { fit(it.asList(), cols) })
        var shift = 0
        // Trims rows below keepRow first, so the kept row stays on screen as long as possible.
        while (out.size > rows && out.size - 1 > keepRow) out.removeAt(out.size - 1)
        while (out.size > rows) {
            val gone = out.removeAt(0)
            if (toScrollback) pushScrollback(gone)
            shift++
        }
        // Takes the newest scrollback lines first and inserts them at the top, keeping their
        // order.
        while (out.size < rows && toScrollback && scrollback.isNotEmpty()) {
            out.add(0, fit(scrollback.removeLast().cells, cols))
            shift--
        }
        while (out.size < rows) out.add(Array(cols) { BLANK })
        return out to shift
    }

    /**
     * Missing columns are filled with BLANK, and columns past the new width are dropped.
     */
    private fun fit(cells: List<Cell>, cols: Int) = Array(cols) { cells.getOrElse(it) { BLANK } }

    private fun pushScrollback(line: Array<Cell>) {
        scrollback.addLast(SnapshotLine(line.asList()))
        // Drops the oldest line once there are more than MAX_SCROLLBACK.
        if (scrollback.size > MAX_SCROLLBACK) scrollback.removeFirst()
    }

    /**
     * Runs at construction and on ESC c. It clears both grids, the modes and the saved cursors,
     * but leaves scrollback alone.
     */
    private fun reset() {
        mainLines = blankLines()
        altLines = blankLines()
        lines = mainLines
        alternate = false
        row = 0
        col = 0
        wrapPending = false
        style = 0
        fg = DEFAULT
        bg = DEFAULT
        lineDrawing = false
        top = 0
        bottom = rows - 1
        autowrap = true
        insertMode = false
        cursorVisible = true
        applicationCursorKeys = false
        bracketedPasteMode = false
        saved.fill(null)
    }

    /**
     * Uses the current rows and cols.
     */
    private fun blankLines() = ArrayList(List(rows) { Array(cols) { BLANK } })

    /** Erased cells keep the current background colour, as in xterm. */
    private fun blank() = if (bg == DEFAULT) BLANK else Cell(" ", 1, 0, DEFAULT, bg)

    /**
     * The central dispatcher for every decoded code point. The current state decides whether the
     * code point is printed, collected or acts on a sequence.
     */
    private fun consume(code: Int) {
        // Surrogates and values above the Unicode range become U+FFFD.
        val cp = if (code > 0x10FFFF || code in 0xD800..0xDFFF) 0xFFFD else code
        when (state) {
            State.OSC -> when (cp) {
                0x07 -> { osc(); state = State.GROUND }
                // ESC ends the OSC. The following '\' of ESC \ reaches escape, which does nothing
                // with it.
                0x1B -> { osc(); state = State.ESC }
                else -> if (seq.length < MAX_SEQ) seq.appendCodePoint(cp)
            }
            // DCS, SOS, PM and APC strings are skipped up to their terminator.
            State.STRING -> if (cp == 0x1B) state = State.ESC else if (cp == 0x07) state = State.GROUND
            else -> if (cp < 0x20) control(cp) else when (state) {
                // DEL and the C1 range are dropped, not printed.
                State.GROUND -> if (cp !in 0x7F..0x9F) print(cp)
                State.ESC -> escape(cp)
                State.ESC_INTER -> {
                    // Only a G0 designation, ESC ( x, changes lineDrawing: '0' turns it on and any
                    // other final turns it off. Other intermediates are read and ignored.
                    if (seq.startsWith("(")) lineDrawing = cp == '0'.code
                    state = State.GROUND
                }
                else -> csi(cp)
            }
        }
    }

    /**
     * Controls not listed here, such as BEL, are ignored.
     */
    private fun control(c: Int) {
        when (c) {
            0x1B -> { seq.setLength(0); state = State.ESC }
            0x18, 0x1A -> state = State.GROUND
            0x08 -> { if (col > 0) col--; wrapPending = false }
            // Moves to the next multiple of 8, clamped to the last column. Example: col 13 goes to
            // 16.
            0x09 -> { col = minOf(cols - 1, (col / 8 + 1) * 8); wrapPending = false }
            // LF, VT and FF only move down; they do not return the carriage.
            0x0A, 0x0B, 0x0C -> lineFeed()
            0x0D -> { col = 0; wrapPending = false }
        }
    }

    private fun escape(c: Int) {
        // State goes back to GROUND first, so a final that is not listed ends the sequence without
        // effect.
        state = State.GROUND
        when (c.toChar()) {
            '[' -> { seq.setLength(0); state = State.CSI }
            ']' -> { seq.setLength(0); state = State.OSC }
            'P', 'X', '^', '_' -> state = State.STRING
            '(', ')', '*', '+', '#', '%', ' ' -> {
                seq.setLength(0)
                seq.append(c.toChar())
                state = State.ESC_INTER
            }
            '7' -> saveCursor()
            '8' -> restoreCursor()
            'D' -> lineFeed()
            'E' -> { col = 0; lineFeed() }
            'M' -> reverseIndex()
            'c' -> reset()
        }
    }

    /**
     * Parameter and intermediate bytes are collected. A final byte runs dispatch, DEL is ignored,
     * and any other code point aborts the sequence.
     */
    private fun csi(c: Int) {
        when (c) {
            in 0x20..0x3F -> if (seq.length < MAX_SEQ) seq.append(c.toChar())
            in 0x40..0x7E -> { state = State.GROUND; dispatch(c.toChar()) }
            0x7F -> Unit
            else -> state = State.GROUND
        }
    }

    private fun osc() {
        val text = seq.toString()
        // Without a ';' the code is empty and nothing happens. Example: "2;vim" sets the title to
        // "vim".
        val code = text.substringBefore(';', "")
        if (code == "0" || code == "2") titleChangeCallback(text.substringAfter(';'))
    }

    private fun print(c: Int) {
        // Code points 0x60..0x7E each index one character of DEC_GRAPHICS.
        val cp = if (lineDrawing && c in 0x60..0x7E) DEC_GRAPHICS[c - 0x60].code else c
        val text = String(Character.toChars(cp))
        val w = charWidth(cp)
        // Zero-width characters take no cell of their own.
        if (w == 0) {
            // Combining marks join the cell before the cursor, or the wide character it belongs to.
            var at = if (wrapPending) col else col - 1
            // If the cell is the empty right half of a wide character, the mark goes onto its left
            // half.
            if (at > 0 && lines[row][at].width == 0) at--
            if (at >= 0) lines[row][at] = lines[row][at].let { it.copy(text = it.text + text) }
            return
        }
        // Wrapping waits for the next printable character, so a line that fills the last column
        // and is then followed by CR LF does not leave an empty line.
        if (wrapPending) {
            col = 0
            lineFeed()
        }
        // A wide character that does not fit wraps early. Without autowrap it is placed so that it
        // ends in the last column. Example: cols 80, col 79, w 2 gives col 78.
        if (col + w > cols) {
            if (autowrap) {
                col = 0
                lineFeed()
            } else {
                col = cols - w
            }
        }
        // Read after any line feed above, because that can change row or scroll the grid.
        val line = lines[row]
        if (insertMode) insertCells(w)
        // Clears the other half of any wide character that one of the target cells belongs to, so
        // no half is left on its own.
        splitWide(line, col)
        if (w == 2) splitWide(line, col + 1)
        line[col] = Cell(text, w, style, fg, bg)
        if (w == 2) line[col + 1] = Cell("", 0, style, fg, bg)
        lastChar = c
        // Example: cols 80, col 78, w 2 leaves col at 79, with wrapPending set only when autowrap
        // is on.
        if (col + w >= cols) {
            col = cols - 1
            wrapPending = autowrap
        } else {
            col += w
        }
    }

    /** Clears the other half of a wide character that is about to be overwritten at [at]. */
    private fun splitWide(line: Array<Cell>, at: Int) {
        // A zero-width cell whose left neighbour is wide is that character's right half.
        if (line[at].width == 0 && at > 0 && line[at - 1].width == 2) line[at - 1] = blank()
        if (line[at].width == 2 && at + 1 < cols) line[at + 1] = blank()
    }

    private fun lineFeed() {
        wrapPending = false
        // At the bottom margin the region scrolls, and lines go to scrollback only when the region
        // starts at row 0. Below the region the cursor moves down to the last screen row but never
        // scrolls.
        if (row == bottom) scrollUp(top, bottom, 1, toScrollback = top == 0) else if (row < rows - 1) row++
    }

    private fun reverseIndex() {
        wrapPending = false
        // Works like lineFeed in the other direction; scrollDown sends nothing to scrollback.
        if (row == top) scrollDown(top, bottom, 1) else if (row > 0) row--
    }

    private fun scrollUp(from: Int, to: Int, n: Int, toScrollback: Boolean = false) {
        // The count is capped at the region height. Removing at from and adding a blank at to
        // moves the rows in between up by one, and rows outside the region stay put.
        repeat(n.coerceAtMost(to - from + 1)) {
            val gone = lines.removeAt(from)
            // The alternate screen never feeds scrollback.
            if (toScrollback && !alternate) pushScrollback(gone)
            lines.add(to, Array(cols) { blank() })
        }
    }

    private fun scrollDown(from: Int, to: Int, n: Int) {
        // Removing at to and adding a blank at from moves the region down by one.
        repeat(n.coerceAtMost(to - from + 1)) {
            lines.removeAt(to)
            lines.add(from, Array(cols) { blank() })
        }
    }

    /**
     * to is exclusive and clamped to the width, so CSI X with a large count stops at the line end.
     */
    private fun erase(r: Int, from: Int, to: Int) = lines[r].fill(blank(), from, to.coerceAtMost(cols))

    private fun insertCells(n: Int) {
        val line = lines[row]
        val k = n.coerceAtMost(cols - col)
        // Example: cols 10, col 3, n 2 copies cells 3..7 to 5..9 and blanks 3 and 4. Cells pushed
        // past the edge are lost.
        line.copyInto(line, col + k, col, cols - k)
        line.fill(blank(), col, col + k)
    }

    private fun deleteCells(n: Int) {
        val line = lines[row]
        val k = n.coerceAtMost(cols - col)
        // Moves the cells after the deleted span left and blanks the freed cells at the line end.
        line.copyInto(line, col, col + k, cols)
        line.fill(blank(), cols - k, cols)
    }

    /** The [i]th parameter; a missing or zero value gives [default]. */
    private fun arg(i: Int, default: Int): Int {
        // Sub-parameters after ':' are dropped, and text that is not a number counts as 0. So CSI
        // 0 A moves the cursor by 1, the same as CSI A.
        val v = params.getOrNull(i)?.substringBefore(':')?.toIntOrNull() ?: 0
        return if (v == 0) default else v
    }

    private fun dispatch(final: Char) {
        val raw = seq.toString()
        // Sequences with intermediate bytes (cursor shape, soft reset and the like) are ignored.
        if (raw.any { it < '0' }) return
        val marker = raw.firstOrNull()?.takeIf { it in "<=>?" }
        // Empty parameter text splits into one empty string, which arg treats as the default.
        params = (if (marker == null) raw else raw.substring(1)).split(';')
        if (marker == '?') {
            // Each parameter of CSI ? ... h or l sets or clears one mode. Other '?' sequences and
            // the '<', '=' and '>' forms are ignored.
            if (final == 'h' || final == 'l') params.indices.forEach { setDecMode(arg(it, 0), final == 'h') }
            return
        }
        if (marker != null) return
        // These finals move the cursor or edit cells, so a pending wrap is dropped. Finals such as
        // m and n leave it set.
        if (final in "@ABCDEFGHIJKLMPSTXZ`adefr") wrapPending = false
        // The first parameter, 1 when missing or 0, used as the count by most finals below.
        val n = arg(0, 1)
        // Cursor up and down stop at the scroll margin when the cursor is inside it, and at the
        // screen edge otherwise. H and f take 1-based row;col, so CSI 5;10H puts the cursor at row
        // 4, col 9. Z goes back one tab stop: from col 13 or col 16 it goes to 8.
        when (final) {
            '@' -> insertCells(n)
            'A' -> row = maxOf(if (row >= top) top else 0, row - n)
            'B', 'e' -> row = minOf(if (row <= bottom) bottom else rows - 1, row + n)
            'C', 'a' -> col = minOf(cols - 1, col + n)
            'D' -> col = maxOf(0, col - n)
            'E' -> { row = minOf(if (row <= bottom) bottom else rows - 1, row + n); col = 0 }
            'F' -> { row = maxOf(if (row >= top) top else 0, row - n); col = 0 }
            'G', '`' -> col = (n - 1).coerceIn(0, cols - 1)
            'H', 'f' -> { row = (n - 1).coerceIn(0, rows - 1); col = (arg(1, 1) - 1).coerceIn(0, cols - 1) }
            'I' -> repeat(n.coerceAtMost(cols)) { col = minOf(cols - 1, (col / 8 + 1) * 8) }
            'Z' -> repeat(n.coerceAtMost(cols)) { col = maxOf(0, (col - 1) / 8 * 8) }
            'J' -> when (arg(0, 0)) {
                // 0 erases from the cursor to the end, 1 from the start through the cursor cell, 2
                // the whole screen, and 3 only the scrollback.
                0 -> { erase(row, col, cols); for (r in row + 1 until rows) erase(r, 0, cols) }
                1 -> { erase(row, 0, col + 1); for (r in 0 until row) erase(r, 0, cols) }
                2 -> for (r in 0 until rows) erase(r, 0, cols)
                3 -> scrollback.clear()
            }
            'K' -> when (arg(0, 0)) {
                0 -> erase(row, col, cols)
                1 -> erase(row, 0, col + 1)
                2 -> erase(row, 0, cols)
            }
            'L' -> if (row in top..bottom) { scrollDown(row, bottom, n); col = 0 }
            'M' -> if (row in top..bottom) { scrollUp(row, bottom, n); col = 0 }
            'P' -> deleteCells(n)
            'S' -> scrollUp(top, bottom, n)
            'T' -> if (params.size == 1) scrollDown(top, bottom, n)
            'X' -> erase(row, col, col + n)
            'b' -> if (lastChar >= 0) repeat(n.coerceAtMost(rows * cols)) { print(lastChar) }
            'c' -> if (arg(0, 0) == 0) reply("\u001B[?1;2c")
            'd' -> row = (n - 1).coerceIn(0, rows - 1)
            'h', 'l' -> if (params.any { it == "4" }) insertMode = final == 'h'
            'm' -> sgr()
            'n' -> when (arg(0, 0)) {
                5 -> reply("\u001B[0n")
                // Replies with the 1-based position, so the cursor at row 0, col 0 gives ESC [ 1 ;
                // 1 R.
                6 -> reply("\u001B[${row + 1};${col + 1}R")
            }
            'r' -> {
                // Example: CSI 2;20r on 24 rows sets top 1 and bottom 19 and homes the cursor. A
                // region with top not above bottom is ignored, and the defaults give the full
                // screen.
                val t = arg(0, 1) - 1
                val b = minOf(arg(1, rows), rows) - 1
                if (t < b) {
                    top = t
                    bottom = b
                    row = 0
                    col = 0
                }
            }
            's' -> saveCursor()
            'u' -> restoreCursor()
        }
    }

    private fun reply(text: String) = writeCallback(text.toByteArray(Charsets.UTF_8))

    /**
     * Modes not listed are ignored.
     */
    private fun setDecMode(mode: Int, on: Boolean) {
        when (mode) {
            1 -> applicationCursorKeys = on
            7 -> autowrap = on
            25 -> cursorVisible = on
            47, 1047 -> switchScreen(on)
            // Order matters because saveCursor and restoreCursor pick their slot by the current
            // screen. Saving before the switch and restoring after it both use the main screen's
            // slot.
            1049 -> if (on) {
                saveCursor()
                switchScreen(true)
            } else {
                switchScreen(false)
                restoreCursor()
            }
            2004 -> bracketedPasteMode = on
        }
    }

    /** The alternate screen starts blank each time it is entered. */
    private fun switchScreen(toAlternate: Boolean) {
        if (toAlternate == alternate) return
        alternate = toAlternate
        lines = if (alternate) altLines else mainLines
        // Erasing with the current background colour gives a blank alternate screen each time it
        // is entered.
        if (alternate) for (r in 0 until rows) erase(r, 0, cols)
    }

    private fun saveCursor() {
        // Slot 0 belongs to the main screen and slot 1 to the alternate screen.
        saved[if (alternate) 1 else 0] = SavedCursor(row, col, style, fg, bg, lineDrawing)
    }

    private fun restoreCursor() {
        // With nothing saved, the cursor goes home with default attributes. The stored position is
        // clamped, since the size may have changed since it was saved.
        val s = saved[if (alternate) 1 else 0] ?: SavedCursor(0, 0, 0, DEFAULT, DEFAULT, false)
        row = s.row.coerceIn(0, rows - 1)
        col = s.col.coerceIn(0, cols - 1)
        style = s.style
        fg = s.fg
        bg = s.bg
        lineDrawing = s.lineDrawing
        wrapPending = false
    }

    /**
     * Walks the parameters in order. 38 and 48 move i past the colour values they read, and codes
     * not listed are ignored. An empty parameter counts as 0, so CSI m resets. Example: "1;31"
     * sets bold and fg 1; "38;5;208" sets fg 208 and skips 2 parameters.
     */
    private fun sgr() {
        var i = 0
        while (i < params.size) {
            // Colon sub-parameters, so "4:3" gives [4, 3].
            val sub = params[i].split(':').map { it.toIntOrNull() ?: 0 }
            when (val p = sub[0]) {
                0 -> { style = 0; fg = DEFAULT; bg = DEFAULT }
                1 -> style = style or TerminalStyleFlags.BOLD
                2 -> style = style or TerminalStyleFlags.DIM
                3 -> style = style or TerminalStyleFlags.ITALIC
                // 4:0 turns underline off; 4:1 to 4:5 are underline styles.
                4 -> style = if (sub.getOrElse(1) { 1 } == 0) {
                    style and TerminalStyleFlags.UNDERLINE.inv()
                } else {
                    style or TerminalStyleFlags.UNDERLINE
                }
                7 -> style = style or TerminalStyleFlags.INVERSE
                9 -> style = style or TerminalStyleFlags.STRIKETHROUGH
                21 -> style = style or TerminalStyleFlags.UNDERLINE
                22 -> style = style and (TerminalStyleFlags.BOLD or TerminalStyleFlags.DIM).inv()
                23 -> style = style and TerminalStyleFlags.ITALIC.inv()
                24 -> style = style and TerminalStyleFlags.UNDERLINE.inv()
                27 -> style = style and TerminalStyleFlags.INVERSE.inv()
                29 -> style = style and TerminalStyleFlags.STRIKETHROUGH.inv()
                in 30..37 -> fg = p - 30
                39 -> fg = DEFAULT
                in 40..47 -> bg = p - 40
                49 -> bg = DEFAULT
                in 90..97 -> fg = p - 90 + 8
                in 100..107 -> bg = p - 100 + 8
                38, 48 -> {
                    val (color, used) = extendedColor(sub, i)
                    if (color != null) if (p == 38) fg = color else bg = color
                    i += used
                }
            }
            i++
        }
    }

    /**
     * Reads the colour after 38 or 48: `5;n` or `2;r;g;b`, or the colon forms `5:n`, `2:r:g:b`
     * and `2:cs:r:g:b`. Returns it with the number of further parameters it used.
     */
    private fun extendedColor(sub: List<Int>, i: Int): Pair<Int?, Int> {
        // The colon form reads its own sub-parameters and uses no further parameters. Otherwise it
        // reads up to 4 of the following parameters. Example: "48;2;10;20;30" gives v = [2, 10,
        // 20, 30] and used 4. "38:2::255:0:0" gives v = [2, 0, 255, 0, 0], and takeLast(3) skips
        // the colour space.
        val colon = sub.size > 1
        val v = if (colon) sub.drop(1) else params.drop(i + 1).take(4).map { it.toIntOrNull() ?: 0 }
        // Any first value other than 2 counts as using 2 parameters.
        val used = if (colon) 0 else if (v.firstOrNull() == 2) 4 else 2
        val color = when (v.firstOrNull()) {
            5 -> v.getOrNull(1)?.coerceIn(0, 255)
            2 -> v.takeLast(3).takeIf { v.size >= 4 }
                ?.let { (r, g, b) -> TerminalColorPalette.encodeTrueColor(r, g, b) }
            else -> null
        }
        return color to used
    }

    private fun charWidth(cp: Int): Int {
        // Non-spacing and enclosing marks, format characters and the listed range have width 0 and
        // are added to the previous cell.
        val type = Character.getType(cp).toByte()
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK ||
            type == Character.FORMAT || cp in 0x1160..0x11FF
        ) return 0
        // WIDE holds first/last pairs in ascending order. Once cp is below a range's first value,
        // no later range can contain it, so the scan stops.
        for (i in WIDE.indices step 2) {
            if (cp < WIDE[i]) break
            if (cp <= WIDE[i + 1]) return 2
        }
        return 1
    }

    /**
     * BLANK is one shared instance. Cells are never changed in place, only replaced, so many grid
     * slots can share it. MAX_SEQ limits how long a CSI or OSC sequence can grow.
     */
    private companion object {
        const val DEFAULT = TerminalColorPalette.DEFAULT_COLOR
        const val MAX_SCROLLBACK = 2000
        const val MAX_SEQ = 4096
        val BLANK = Cell(" ", 1, 0, DEFAULT, DEFAULT)

        /** The DEC special graphics set for 0x60..0x7E, chosen with ESC ( 0. */
        const val DEC_GRAPHICS = "◆▒␉␌␍␊°±␤␋┘┐┌└┼⎺⎻─⎼⎽├┤┴┬│≤≥π≠£·"

        /** East Asian wide and emoji ranges (first, last), in ascending order. */
        val WIDE = intArrayOf(
            0x1100, 0x115F, 0x231A, 0x231B, 0x2329, 0x232A, 0x23E9, 0x23EC, 0x23F0, 0x23F0,
            0x23F3, 0x23F3, 0x25FD, 0x25FE, 0x2614, 0x2615, 0x2648, 0x2653, 0x267F, 0x267F,
            0x2693, 0x2693, 0x26A1, 0x26A1, 0x26AA, 0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5,
            0x26CE, 0x26CE, 0x26D4, 0x26D4, 0x26EA, 0x26EA, 0x26F2, 0x26F3, 0x26F5, 0x26F5,
            0x26FA, 0x26FA, 0x26FD, 0x26FD, 0x2705, 0x2705, 0x270A, 0x270B, 0x2728, 0x2728,
            0x274C, 0x274C, 0x274E, 0x274E, 0x2753, 0x2755, 0x2757, 0x2757, 0x2795, 0x2797,
            0x27B0, 0x27B0, 0x27BF, 0x27BF, 0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55,
            0x2E80, 0x303E, 0x3041, 0x33FF, 0x3400, 0x4DBF, 0x4E00, 0x9FFF, 0xA000, 0xA4CF,
            0xA960, 0xA97F, 0xAC00, 0xD7A3, 0xF900, 0xFAFF, 0xFE10, 0xFE19, 0xFE30, 0xFE6F,
            0xFF00, 0xFF60, 0xFFE0, 0xFFE6, 0x1F004, 0x1F004, 0x1F0CF, 0x1F0CF, 0x1F18E, 0x1F18E,
            0x1F191, 0x1F19A, 0x1F200, 0x1F251, 0x1F300, 0x1F64F, 0x1F680, 0x1F6FF, 0x1F7E0, 0x1F7EB,
            0x1F90C, 0x1F9FF, 0x1FA70, 0x1FAFF, 0x20000, 0x2FFFD, 0x30000, 0x3FFFD
        )
    }
}
