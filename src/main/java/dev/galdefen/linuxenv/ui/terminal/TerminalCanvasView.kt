/*
 * Draws a terminal snapshot onto the canvas, turns key, IME and touch input into bytes written to
 * the attached session, and lets the user select whole lines and copy them to the clipboard.
 * Setting session resizes it to the grid this view can fit, and each snapshot assigned later
 * triggers a redraw that onDraw reads together with scrollOffsetLines. Selection rows and the
 * scroll offset are shared by the gesture, copy and draw code, and all of them index the list
 * formed by scrollback lines followed by visible lines. Font metrics must be measured before the
 * grid size can be computed, which is why setFontSizeSp runs updateFontMetrics before
 * recomputeGridDimensions.
 */
package dev.galdefen.linuxenv.ui.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import dev.galdefen.core.linux.terminal.KeyEncoder
import dev.galdefen.core.linux.terminal.TerminalColorPalette
import dev.galdefen.core.linux.terminal.TerminalEmulator
import dev.galdefen.core.linux.terminal.TerminalSession
import dev.galdefen.core.linux.terminal.TerminalStyleFlags

/**
 * Android [View] that draws terminal snapshots directly on an [android.graphics.Canvas]
 * using reusable [Paint]s.
 */
class TerminalCanvasView(context: Context) : View(context) {

    /**
     * Replacing the session drops the scroll offset and any selection, then resizes the new
     * session to the current grid so its rows and columns match what this view can show.
     */
    var session: TerminalSession? = null
        set(value) {
            field = value
            scrollOffsetLines = 0
            selectionStartRow = -1
            selectionEndRow = -1
            recomputeGridDimensions()
            invalidate()
        }

    /**
     * Entering the alternate screen resets the scroll offset, because onDraw ignores scrollback
     * while that screen is active.
     */
    var snapshot: TerminalEmulator.TerminalSnapshot? = null
        set(value) {
            field = value
            if (value?.isAlternateScreen == true) {
                scrollOffsetLines = 0
            }
            invalidate()
        }

    /**
     * Lines scrolled up from the live bottom; 0 shows the current screen and is the only state in
     * which the cursor is drawn. onScroll keeps it within 0..scrollbackCount.
     */
    private var scrollOffsetLines: Int = 0

    // Soft modifier states applied to the next key or text input
    var softCtrlActive: Boolean = false
    /**
     * Both commitText and handleHardwareOrSoftKey read these flags, but the view never clears them
     * itself; it calls onModifiersConsumed after sending input that used one.
     */
    var softAltActive: Boolean = false
    var darkTheme: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    var onModifiersConsumed: (() -> Unit)? = null
    var onSelectionCopied: ((String) -> Unit)? = null // Invoked with the text after a selection is copied

    // Selection mode state
    private var selectionMode: Boolean = false
    /**
     * Indices into the combined scrollback-plus-visible line list rather than screen rows; -1
     * means nothing is selected.
     */
    private var selectionStartRow: Int = -1
    private var selectionEndRow: Int = -1

    // Rendering Paint instances
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
    }
    private val cursorPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val selectionPaint = Paint().apply {
        color = 0x55388BFD // Translucent blue
        style = Paint.Style.FILL
    }

    /**
     * Starting values only; updateFontMetrics replaces them during init.
     */
    private var cellWidth = 20f
    private var cellHeight = 40f
    private var baselineOffset = 30f
    private var fontSizeSp = 13f

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // fontSizeSp already holds 13 and cellWidth is positive here, so this call takes the early
        // path in setFontSizeSp that only measures the font.
        setFontSizeSp(13f)
    }

    fun setFontSizeSp(sp: Float) {
        // Requests are clamped to 9..24 sp, so 30 becomes 24. An unchanged size re-measures the
        // font but skips the session resize and redraw.
        val clamped = sp.coerceIn(9f, 24f)
        if (clamped == fontSizeSp && cellWidth > 0f) {
            updateFontMetrics()
            return
        }
        fontSizeSp = clamped
        updateFontMetrics()
        recomputeGridDimensions()
        invalidate()
    }

    private fun updateFontMetrics() {
        val pixelSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            fontSizeSp,
            resources.displayMetrics,
        )
        textPaint.textSize = pixelSize
        
        // Cell size follows the monospace glyph metrics
        cellWidth = textPaint.measureText("M").coerceAtLeast(4f)
        val fontMetrics = textPaint.fontMetrics
        // For example, ascent -30, descent 8 and leading 0 give cellHeight 42 and baselineOffset
        // 32, which splits the 4 px of padding evenly above and below the glyph.
        cellHeight = (fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading + 4f).coerceAtLeast(8f)
        baselineOffset = -fontMetrics.ascent + 2f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        recomputeGridDimensions()
    }

    fun recomputeGridDimensions() {
        // Before layout the view has no size, so the session is left unchanged until onSizeChanged
        // runs.
        if (width <= 0 || height <= 0 || cellWidth <= 0f || cellHeight <= 0f) return
        // A 1080 px wide view with no padding and 20 px cells gives 54 columns. The grid never
        // goes below 20 columns or 6 rows, even when that many cells do not fit.
        val cols = ((width - paddingLeft - paddingRight) / cellWidth).toInt().coerceAtLeast(20)
        val rows = ((height - paddingTop - paddingBottom) / cellHeight).toInt().coerceAtLeast(6)
        session?.resize(rows, cols)
    }

    // ── InputConnection (IME Support) ────────────────────────────────────────

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // No-fullscreen keeps the terminal visible behind the keyboard in landscape.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_NONE
        // fullEditor is false, so the connection keeps no editable buffer and each piece of
        // committed text is forwarded to the session at once.
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                val str = text?.toString() ?: ""
                if (str.isNotEmpty()) {
                    // KeyEncoder encodes the text together with the soft modifier states, so a
                    // modified keystroke reaches the session as a single encoded sequence.
                    val encoded = KeyEncoder.encodeTextInput(str, softCtrlActive, softAltActive)
                    session?.writeBytes(encoded)
                    if (softCtrlActive || softAltActive) {
                        onModifiersConsumed?.invoke()
                    }
                    scrollOffsetLines = 0 // Snap back to bottom on input
                }
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Send standard 0x7F backspace bytes for each deleted character
                if (beforeLength > 0) {
                    repeat(beforeLength) {
                        session?.writeBytes(byteArrayOf(0x7F))
                    }
                }
                return true
            }

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                // Key events from the IME follow the same encoding path as hardware keys.
                return handleHardwareOrSoftKey(event)
            }
        }
    }

    // ── Input Events ──────────────────────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys the encoder cannot map fall through to default View handling, so keys such as Back
        // still work.
        if (handleHardwareOrSoftKey(event)) return true
        return super.onKeyDown(keyCode, event)
    }

    private fun handleHardwareOrSoftKey(event: KeyEvent): Boolean {
        // Key-up and repeat-free other actions are not consumed, so only ACTION_DOWN produces
        // bytes.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val sess = session ?: return false
        
        val bytes = KeyEncoder.encodeAndroidKeyEvent(
            event.keyCode,
            event,
            softCtrlActive,
            softAltActive,
            sess.emulator.applicationCursorKeys,
        )
        if (bytes != null) {
            sess.writeBytes(bytes)
            if (softCtrlActive || softAltActive) {
                onModifiersConsumed?.invoke()
            }
            scrollOffsetLines = 0
            return true
        }
        return false
    }

    // ── Gesture & Touch Handling ────────────────────────────────────────────

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The detector fires this on ACTION_UP before onTouchEvent checks selectionMode, so a
            // tap during a selection clears it without copying.
            if (selectionMode) {
                clearSelection()
            } else {
                requestFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(this@TerminalCanvasView, InputMethodManager.SHOW_IMPLICIT)
            }
            return true
        }

        // A long press starts a one-line selection on the line under the finger.
        override fun onLongPress(e: MotionEvent) {
            val snap = snapshot ?: return
            val tappedRow = viewYToCombinedRow(e.y, snap)
            selectionMode = true
            selectionStartRow = tappedRow
            selectionEndRow = tappedRow
            invalidate()
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val snap = snapshot ?: return false
            if (selectionMode) {
                // While selecting, dragging moves the selection end instead of scrolling.
                selectionEndRow = viewYToCombinedRow(e2.y, snap)
                invalidate()
                return true
            }
            // No scrollback scrolling while an app uses the alternate screen
            if (snap.isAlternateScreen) return false

            // distanceY is positive when the finger moves up. With 40 px cells, a distance of 85
            // px gives 2 lines, which moves an offset of 5 down to 3. Movement under one cell in a
            // single event is dropped by the truncation.
            val scrollDeltaLines = (distanceY / cellHeight).toInt()
            if (scrollDeltaLines != 0) {
                val maxScroll = snap.scrollbackCount
                scrollOffsetLines = (scrollOffsetLines - scrollDeltaLines).coerceIn(0, maxScroll)
                invalidate()
            }
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        // Lifting the finger after a long press or drag copies the selection. Selection mode stays
        // on afterwards, so the highlight remains until a tap clears it.
        if (event.action == MotionEvent.ACTION_UP) {
            if (selectionMode) {
                copySelectedLines()
            }
        }
        // Every event is consumed so that the gesture detector receives the full touch stream.
        return true
    }

    // ── Clipboard Action Methods ────────────────────────────────────────────

    /** Copies the selected lines, or the visible screen when nothing is selected, to the clipboard and clears the selection. */
    fun copyVisibleOrSelectedText(): String {
        val snap = snapshot ?: return ""
        val allLines = snap.scrollbackLines + snap.visibleLines

        val copied = if (selectionStartRow >= 0 && selectionEndRow >= 0) {
            val from = minOf(selectionStartRow, selectionEndRow).coerceIn(0, allLines.lastIndex)
            val to = maxOf(selectionStartRow, selectionEndRow).coerceIn(from, allLines.lastIndex)
            (from..to).joinToString("\n") { idx -> lineToString(allLines[idx]) }
        } else {
            // Without a selection, only the visible screen is copied, and trimEnd drops trailing
            // blank lines from the joined text.
            snap.visibleLines.joinToString("\n") { lineToString(it) }.trimEnd()
        }

        copyToClipboard(copied)
        clearSelection()
        return copied
    }

    private fun copySelectedLines() {
        val snap = snapshot ?: return
        val allLines = snap.scrollbackLines + snap.visibleLines
        // A selection needs a start row. Both ends are then ordered and clamped to existing lines
        // before they are joined.
        if (allLines.isEmpty() || selectionStartRow < 0) return

        val from = minOf(selectionStartRow, selectionEndRow).coerceIn(0, allLines.lastIndex)
        val to = maxOf(selectionStartRow, selectionEndRow).coerceIn(from, allLines.lastIndex)

        val copied = (from..to).joinToString("\n") { idx -> lineToString(allLines[idx]) }
        // A blank selection leaves the clipboard unchanged and does not call the callback.
        if (copied.isNotBlank()) {
            copyToClipboard(copied)
            onSelectionCopied?.invoke(copied)
        }
    }

    private fun copyToClipboard(text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Terminal Output", text))
    }

    private fun clearSelection() {
        selectionMode = false
        selectionStartRow = -1
        selectionEndRow = -1
        invalidate()
    }

    private fun lineToString(line: TerminalEmulator.SnapshotLine): String =
        line.cells.joinToString("") { it.text }.trimEnd()

    private fun viewYToCombinedRow(y: Float, snap: TerminalEmulator.TerminalSnapshot): Int {
        // For example, with scrollbackCount 100, scrollOffsetLines 10 and a touch on screen row 3,
        // startIdx is 90 and the result is combined index 93.
        val row = ((y - paddingTop) / cellHeight).toInt().coerceIn(0, snap.rows - 1)
        val startIdx = (snap.scrollbackCount - scrollOffsetLines).coerceAtLeast(0)
        return (startIdx + row).coerceIn(0, snap.scrollbackCount + snap.rows - 1)
    }

    // ── Drawing Core (Canvas) ────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // 1. Resolve default theme background color
        val backgroundArgb = TerminalColorPalette.resolveArgb(TerminalColorPalette.DEFAULT_COLOR, false, darkTheme)
        
        // The whole view is filled with the default background before the snapshot check, so an
        // empty view still shows the theme color.
        canvas.drawColor(backgroundArgb)

        val snap = snapshot ?: return

        // 2. Select lines in viewport
        val fullLines = if (snap.isAlternateScreen) {
            snap.visibleLines
        } else {
            snap.scrollbackLines + snap.visibleLines
        }

        val startIdx = if (snap.isAlternateScreen) {
            0
        } else {
            (snap.scrollbackCount - scrollOffsetLines).coerceIn(0, (fullLines.size - snap.rows).coerceAtLeast(0))
        }

        // Orders the selection ends so that a selection dragged upward still forms a valid range.
        val startRowForSelection = if (selectionStartRow >= 0 && selectionEndRow >= 0) {
            if (selectionStartRow <= selectionEndRow) selectionStartRow else selectionEndRow
        } else -1
        val endRowForSelection = if (selectionStartRow >= 0 && selectionEndRow >= 0) {
            if (selectionStartRow <= selectionEndRow) selectionEndRow else selectionStartRow
        } else -1

        for (row in 0 until snap.rows) {
            val combinedIdx = startIdx + row
            // Rows past the end of the available lines stay as plain background.
            if (combinedIdx >= fullLines.size) break

            val line = fullLines[combinedIdx]
            
            val yTop = paddingTop + (row * cellHeight)
            val yBottom = yTop + cellHeight
            val yBaseline = yTop + baselineOffset

            var col = 0
            while (col < line.cells.size) {
                val cell = line.cells[col]
                // Zero-width cells take no column here.
                if (cell.width == 0) {
                    col++
                    continue
                }

                val xStart = paddingLeft + (col * cellWidth)
                // A wide cell spans cellSpan columns, and col advances by the same amount, which
                // skips the cells it covers.
                val cellSpan = cell.width.coerceAtLeast(1)
                val xEnd = xStart + (cellWidth * cellSpan)

                // 3. Resolve Fg and Bg Colors
                val style = cell.style
                val isInverse = (style and TerminalStyleFlags.INVERSE) != 0
                
                val rawFg = TerminalColorPalette.resolveArgb(cell.fg, true, darkTheme)
                val rawBg = TerminalColorPalette.resolveArgb(cell.bg, false, darkTheme)
                
                val cellFg = if (isInverse) rawBg else rawFg
                val cellBg = if (isInverse) rawFg else rawBg

                // 4. Draw cell Bg if custom
                if (cellBg != backgroundArgb) {
                    bgPaint.color = cellBg
                    canvas.drawRect(xStart, yTop, xEnd, yBottom, bgPaint)
                }

                // 5. Draw Text
                if (cell.text.isNotEmpty() && cell.text != " ") {
                    textPaint.color = cellFg
                    textPaint.isFakeBoldText = (style and TerminalStyleFlags.BOLD) != 0
                    textPaint.isUnderlineText = (style and TerminalStyleFlags.UNDERLINE) != 0
                    textPaint.isStrikeThruText = (style and TerminalStyleFlags.STRIKETHROUGH) != 0
                    // A negative skew slants glyphs to the right to imitate italics.
                    textPaint.textSkewX = if ((style and TerminalStyleFlags.ITALIC) != 0) -0.2f else 0f

                    canvas.drawText(cell.text, xStart, yBaseline, textPaint)
                }

                col += cellSpan
            }

            // Draw selection overlay if active
            if (startRowForSelection != -1 && combinedIdx in startRowForSelection..endRowForSelection) {
                // The highlight is drawn after the cells so that it covers them, and it spans
                // whole lines out to the view's full width.
                canvas.drawRect(
                    paddingLeft.toFloat(), 
                    yTop, 
                    width.toFloat(), 
                    yBottom, 
                    selectionPaint
                )
            }
        }

        // 6. Draw text cursor at current position if scrolled to bottom
        if (scrollOffsetLines == 0 && snap.cursorVisible) {
            // cursorRow and cursorCol are screen coordinates, which is valid only when the view
            // shows the live bottom, hence the offset check above. The cursor is drawn as a
            // translucent block over the glyph.
            val cx = paddingLeft + (snap.cursorCol * cellWidth)
            val cy = paddingTop + (snap.cursorRow * cellHeight)
            
            cursorPaint.color = if (darkTheme) 0xAA58A6FF.toInt() else 0xAA0969DA.toInt()
            canvas.drawRect(RectF(cx, cy, cx + cellWidth, cy + cellHeight), cursorPaint)
        }
    }
}
