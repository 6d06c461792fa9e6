/*
 * Builds an input-method keyboard from a KeyboardLayout and reports every key event through the
 * public callback properties. render picks one of three builders: absolute placement from per-key
 * rects when baseWidth is positive, a left/centre/right column grid for a four-row, five-key
 * CHINESE_T9 layout, or plain rows that are weighted or scrolled. Each key is a TextView whose
 * touch listener shows a preview popup and detects swipes, while its click and long-click
 * listeners send taps and long presses or start a Handler-driven repeat. In edit mode, drag
 * handles rewrite rowWeights and columnWeights, push them into the views kept in the adjustable
 * lists, and report them through onRowWeightsChanged and onColumnWeightsChanged. editMode,
 * sideBarActions, the weights and the theme are read only while building views, so changes to them
 * show up after the next render call.
 */
package com.yourname.flexime.keyboard

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import com.yourname.flexime.layout.KeyAction
import com.yourname.flexime.layout.KeyboardKey
import com.yourname.flexime.layout.KeyboardLayout
import com.yourname.flexime.layout.KeyboardSection
import com.yourname.flexime.theme.KeyboardTheme

import kotlin.math.abs

/**
 * Vertical container; each render replaces its children with one horizontal outer row, or with one
 * absolute-position container.
 */
class FlexKeyboardView(context: Context) : LinearLayout(context) {
    companion object {
        /**
         * The first repeat fires 380 ms after the long press is recognised, then one fires every
         * 45 ms, about 22 per second.
         */
        private const val REPEAT_DELAY_MS = 380L
        private const val REPEAT_INTERVAL_MS = 45L
        /**
         * Thickness of a row drag handle, and of the matching spacer in the nine-key right column.
         */
        private const val ROW_HANDLE_DP = 8
        /**
         * Row handles in the generic renderer appear only when there are exactly this many rows,
         * matching the four default rowWeights.
         */
        private const val UNIFIED_ROW_SLOTS = 4
    }

    /**
     * Pairs a row of keys with its section title, so the scrolling branch can insert a header
     * where the title changes.
     */
    private data class RowSpec(val title: String?, val keys: List<KeyboardKey>)

    /**
     * Kept by render so rebuildWithCurrentHeight can redraw the same layout with a new key height.
     */
    private var currentLayout: KeyboardLayout? = null

    /**
     * When true, row-height and column-width drag handles are added to the
     * rendered keyboard.
     */
    var editMode: Boolean = false

    /**
     * Drawn as a 44 dp column at the start of the nine-key and generic renderers; the absolute
     * renderer does not draw it.
     */
    var sideBarActions: List<KeyboardKey> = emptyList()
    /**
     * Fired on a normal click and also on every repeat tick of a held repeatable key.
     */
    var onKeyTap: ((KeyboardKey) -> Unit)? = null
    var onKeyLongPress: ((KeyboardKey) -> Unit)? = null
    /**
     * The four swipe callbacks fire at most once per gesture, on the first move past
     * swipeThresholdPx; the larger of the two axes picks the direction.
     */
    var onKeySwipeUp: ((KeyboardKey) -> Unit)? = null
    var onKeySwipeDown: ((KeyboardKey) -> Unit)? = null
    var onKeySwipeLeft: ((KeyboardKey) -> Unit)? = null
    var onKeySwipeRight: ((KeyboardKey) -> Unit)? = null
    // Called while a row boundary is dragged. The flag is true on the final
    // ACTION_UP/CANCEL so persistence can happen once.
    var onRowWeightsChanged: ((List<Float>, Boolean) -> Unit)? = null

    /**
     * At most one preview exists at a time, because showPreview hides the previous one first.
     */
    private var previewPopup: PopupWindow? = null
    /**
     * Non-null only while a hold-to-repeat is running; repeatRunnable reads it, and the click
     * listener compares against it to drop the trailing click.
     */
    private var repeatingKey: KeyboardKey? = null
    /**
     * The handle added by installResizeHandle, kept so it can be taken out of whichever parent it
     * was added to.
     */
    private var resizeHandleView: TextView? = null

    // Per-row height weights for four-row layouts.
    var rowWeights: List<Float> = listOf(0.25f, 0.25f, 0.25f, 0.25f)

    /** Horizontal column weights in the nine-key layout only:
     * [left symbol column, centre keys, right column]. */
    var columnWeights: List<Float> = listOf(0.13f, 0.74f, 0.13f)

    // Views whose weights are updated by the drag handles.
    private val adjustableRows = ArrayList<LinearLayout>()
    /**
     * Right-column rows of the nine-key layout, which take the same weight as the centre row at
     * the same index.
     */
    private val adjustableRightRows = ArrayList<LinearLayout>()
    /**
     * Filled in the order left, centre, right, so the index of each view matches its entry in
     * columnWeights.
     */
    private val adjustableColumns = ArrayList<View>()

    /**
     * The Boolean is false for each intermediate move and true once when the drag ends.
     */
    var onColumnWeightsChanged: ((List<Float>, Boolean) -> Unit)? = null

    // Reports the key whose preview is shown; null when the preview is hidden.
    var onKeyPreview: ((KeyboardKey?) -> Unit)? = null
    /**
     * Replaced by applyTheme, and copied with a new key height by rebuildWithCurrentHeight.
     */
    private var theme = KeyboardTheme("default_dark", "Default Dark")

    /**
     * Bound to the main looper, so repeat ticks run on the UI thread together with the touch
     * events.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * 24 dp in pixels; for example, at density 2.75 a finger must travel 66 px on one axis before
     * a swipe counts.
     */
    private val swipeThresholdPx: Float = 24f * resources.displayMetrics.density

    /**
     * Reschedules itself every REPEAT_INTERVAL_MS until stopRepeat removes it or repeatingKey is
     * cleared.
     */
    private val repeatRunnable = object : Runnable {
        override fun run() {
            // Returning without posting again ends the chain once repeating has stopped.
            val key = repeatingKey ?: return
            if (theme.haptic) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            onKeyTap?.invoke(key)
            handler.postDelayed(this, REPEAT_INTERVAL_MS)
        }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(4), dp(3), dp(4), dp(3))
        // Sets the initial background colour from the default theme.
        applyTheme(theme)
    }

    /**
     * Swaps the theme and recolours only this container; keys already built keep their old colours
     * and sizes until the next render.
     */
    fun applyTheme(next: KeyboardTheme) {
        theme = next
        // An unparsable or missing background colour falls back to a near-black grey.
        setBackgroundColor(parseColor(theme.backgroundColor, Color.rgb(16, 16, 20)))
        // The open preview was styled with the old theme, so it is dropped rather than left
        // showing.
        previewPopup?.dismiss()
        previewPopup = null
    }

    /**
     * Forces a fixed total height for the keys area unless the parent already
     * measures with an exact height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Despite its name this is a dp value; with keyHeightDp 48 and keyGapDp 4 it is 192 + 12 +
        // 30 = 234 dp.
        val targetPx = keyboardBodyHeightDp()
        val targetHeightSpec = MeasureSpec.makeMeasureSpec(dp(targetPx), MeasureSpec.EXACTLY)
        // Only override if measurement isn't already EXACTLY; otherwise respect parent.
        val constrainedHeightSpec =
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                heightMeasureSpec
            } else {
                targetHeightSpec
            }
        // The parent's EXACTLY spec is passed through untouched; AT_MOST and UNSPECIFIED are both
        // replaced by the fixed height.
        super.onMeasure(widthMeasureSpec, constrainedHeightSpec)
    }

    /**
     * Clears the adjustable view lists together with the children, so drag handles never push
     * weights into views that are no longer shown.
     */
    fun render(layout: KeyboardLayout) {
        currentLayout = layout
        removeAllViews()
        adjustableRows.clear()
        adjustableRightRows.clear()
        adjustableColumns.clear()
        // A positive baseWidth takes priority over mode, so absolute layouts never reach the other
        // two builders.
        if (layout.baseWidth > 0) {
            renderAbsolute(layout)
        } else if (layout.mode == "CHINESE_T9" && layout.rows.size == 4 && layout.rows.all { it.size == 5 }) {
            // The shape check is required because the nine-key builder indexes row[0], subList(1,
            // 4) and row[4] directly.
            renderReferenceNineKey(layout)
        } else {
            // Section rows come first, each tagged with its section title, followed by the
            // untitled top-level rows.
            val rows = buildList {
                layout.sections.forEach { section ->
                    section.rows.forEach { add(RowSpec(section.title, it)) }
                }
                layout.rows.forEach { add(RowSpec(null, it)) }
            }
            val outer = LinearLayout(context).apply {
                orientation = HORIZONTAL
                // The outer row is 6 dp shorter than the measured body height.
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(keyboardBodyHeightDp() - 6))
            }
            // Adds nothing when sideBarActions is empty.
            addSideBar(outer)

            val rowsArea = FrameLayout(context).apply {
                // Zero width with weight 1, so the row area takes whatever width the side bar
                // leaves.
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            }

            // Four rows or fewer share the fixed height by weight; five or more switch to a
            // scrolling list with a fixed height per row.
            if (rows.size <= 4) {
                // Slim layout fits the target body height — distribute rows
                // by weight across the row area, no scroll.
                val inner = LinearLayout(context).apply {
                    orientation = VERTICAL
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }
                val gap = dp(theme.keyGapDp)
                rows.forEachIndexed { rowIndex, row ->
                    val rowView = renderRow(row.keys)
                    adjustableRows.add(rowView)
                    // Rows past the end of rowWeights get weight 1, so a layout with more rows
                    // than weights still draws, with those rows taller.
                    val weight = rowWeights.getOrElse(rowIndex) { 1f }
                    val params = LayoutParams(LayoutParams.MATCH_PARENT, 0, weight).apply {
                        // Every row, including the last, gets the gap below it.
                        bottomMargin = gap
                    }
                    inner.addView(rowView, params)
                    // A handle at index i moves the boundary between rowWeights i and i+1, so none
                    // follows the last row; layouts with other row counts get no handles.
                    if (editMode && rows.size == UNIFIED_ROW_SLOTS && rowIndex < rows.lastIndex) {
                        inner.addView(rowHeightHandle(rowIndex))
                    }
                }
                rowsArea.addView(inner)
            } else {
                // Tall / multi-section layout: wrap in ScrollView so the user
                // can reach every row.
                val scroll = ScrollView(context).apply {
                    // Scrollbar and overscroll glow are turned off, so only the keys are visible
                    // while scrolling.
                    isVerticalScrollBarEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }
                val inner = LinearLayout(context).apply {
                    orientation = VERTICAL
                    // Bottom padding leaves one gap below the last row once it is scrolled to the
                    // end.
                    setPadding(0, 0, 0, dp(theme.keyGapDp))
                }
                var previousTitle: String? = null
                rows.forEach { row ->
                    if (!row.title.isNullOrBlank() && row.title != previousTitle) {
                        // A section with no rows is built only to reuse renderSectionHeader for
                        // the title.
                        inner.addView(renderSectionHeader(KeyboardSection(row.title, emptyList())))
                    }
                    previousTitle = row.title
                    val rowView = renderRow(row.keys)
                    inner.addView(
                        rowView,
                        LayoutParams(LayoutParams.MATCH_PARENT, dp(theme.keyHeightDp)).apply {
                            bottomMargin = dp(theme.keyGapDp)
                        }
                    )
                }
                scroll.addView(inner)
                rowsArea.addView(scroll)
            }

            outer.addView(rowsArea)
            addView(outer)
        }
    }

    /**
     * Keys-area height in dp: four rows of the theme key height, three
     * inter-row gaps and fixed padding.
     */
    private fun keyboardBodyHeightDp(): Int =
        theme.keyHeightDp * 4 + theme.keyGapDp * 3 + 6 + 24

    private fun renderReferenceNineKey(layout: KeyboardLayout) {
        val rows = layout.rows

        val outer = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(keyboardBodyHeightDp() - 6))
        }
        addSideBar(outer)

        // Left column: a scrollable list of symbol keys above a fixed ":;" key.
        val leftSection = LinearLayout(context).apply {
            orientation = VERTICAL
            // Reads indices 0 to 2 of columnWeights, so the list needs at least three entries.
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights[0])
            // The column-N tags name each column's index in columnWeights.
            tag = "column-0"
        }
        val leftScroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Weight 3 against the bottom key's weight 1 gives the scrolling symbol list three
            // quarters of the column height.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f)
        }
        val punctuationColumn = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(1), 0, dp(1), 0)
        }
        // The first keys of the top three rows, followed by extra symbols.
        val punctuationList = mutableListOf(rows[0][0], rows[1][0], rows[2][0])
        // Six insertText symbol keys in the utility style are added after the three keys taken
        // from the layout.
        listOf("!", "?", "#", "\$", "%", "&").forEach { symbol ->
            punctuationList.add(KeyboardKey(symbol, KeyAction("insertText", symbol), style = "utility"))
        }
        punctuationList.forEach { key ->
            // Keys in the symbol column carry no long-press action.
            val view = renderKey(key.copy(longPress = null))
            // Each symbol key is a fixed 48 dp tall plus a gap, so nine of them usually overflow
            // the column and scroll.
            val params = LayoutParams(LayoutParams.MATCH_PARENT, dp(48))
            params.bottomMargin = dp(theme.keyGapDp)
            punctuationColumn.addView(view, params)
        }
        leftScroll.addView(punctuationColumn)
        val leftBottom = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        }
        // Built here instead of taken from the layout, so this key stays fixed under the scrolling
        // list whatever the layout holds.
        val colonKey = KeyboardKey(":;", KeyAction("insertText", ":"), KeyAction("insertText", ";"), style = "utility")
        leftBottom.addView(renderKey(colonKey), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        leftSection.addView(leftScroll)
        leftSection.addView(leftBottom)
        // Added first, so the left column is index 0 for the column handles.
        adjustableColumns.add(leftSection)

        val center = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights[1])
            tag = "column-1"
        }
        // The right column holds the fifth key of each row.
        val right = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights[2])
            tag = "column-2"
        }
        adjustableColumns.add(center)
        adjustableColumns.add(right)
        // From each row, keys 1 to 3 go into the centre column and key 4 into the right column.
        rows.forEachIndexed { rowIndex, row ->
            val centerRow = LinearLayout(context).apply {
                orientation = HORIZONTAL
                // subList(1, 4) covers indices 1, 2 and 3, and each key gets an equal share of the
                // row width.
                row.subList(1, 4).forEach { key ->
                    val view = renderKey(key)
                    addView(
                        view,
                        LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                            leftMargin = dp(1)
                            rightMargin = dp(1)
                        }
                    )
                }
            }
            adjustableRows.add(centerRow)
            // The same weight is used for the right-column row, so both columns split their height
            // identically and their rows stay level.
            val centerWeight = rowWeights.getOrElse(rowIndex) { 1f }
            center.addView(
                centerRow,
                LayoutParams(LayoutParams.MATCH_PARENT, 0, centerWeight).apply {
                    // The last row has no bottom margin, so the columns end flush with the
                    // keyboard.
                    bottomMargin = if (rowIndex == rows.lastIndex) 0 else dp(theme.keyGapDp)
                }
            )
            // A row handle after each row except the last; in this builder the handles sit only in
            // the centre column.
            if (editMode && rowIndex < rows.lastIndex) {
                center.addView(rowHeightHandle(rowIndex))
            }

            val rightRow = LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(renderKey(row[4]), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                    leftMargin = dp(1)
                    rightMargin = dp(1)
                })
            }
            adjustableRightRows.add(rightRow)
            right.addView(
                rightRow,
                LayoutParams(LayoutParams.MATCH_PARENT, 0, centerWeight).apply {
                    bottomMargin = if (rowIndex == rows.lastIndex) 0 else dp(theme.keyGapDp)
                }
            )
            // A gap as tall as the handle keeps the right column's rows level with the centre's.
            if (editMode && rowIndex < rows.lastIndex) {
                right.addView(View(context), LayoutParams(LayoutParams.MATCH_PARENT, dp(ROW_HANDLE_DP)))
            }
        }

        // Children are added in the order left, handle 0, centre, handle 1, right, so handle i
        // sits between the columns whose weights it trades.
        outer.addView(leftSection)
        // Column drag seams only appear in edit mode.
        if (editMode) outer.addView(columnWidthHandle(0))
        outer.addView(center)
        if (editMode) outer.addView(columnWidthHandle(1))
        outer.addView(right)
        addView(outer)
    }

    /** Side buttons as a narrow column at the start of the keyboard's horizontal row. */
    private fun addSideBar(outer: LinearLayout) {
        // An empty list adds nothing, leaving all of the width to the keys.
        if (sideBarActions.isEmpty()) return
        outer.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            sideBarActions.forEach { key ->
                addView(renderKey(key), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply {
                    bottomMargin = dp(theme.keyGapDp)
                })
            }
        }, LayoutParams(dp(44), LayoutParams.MATCH_PARENT))
    }

    /**
     * Builds an 8 dp vertical seam; dragging it sideways moves width between
     * columnWeights[boundaryIndex] and columnWeights[boundaryIndex + 1].
     */
    private fun columnWidthHandle(boundaryIndex: Int): TextView =
        TextView(context).apply {
            text = ""
            textSize = 9f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(parseColor(theme.accentColor, Color.rgb(35, 135, 245)))
            alpha = 0.65f
            isClickable = true
            isFocusable = false
            contentDescription = "${boundaryIndex + 1}${boundaryIndex + 2}"
            layoutParams = LayoutParams(dp(8), LayoutParams.MATCH_PARENT)
            // The start position and start weights are captured per handle by the listener closure
            // and reset on every ACTION_DOWN.
            var startX = 0f
            var startWeights = emptyList<Float>()
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Taking a snapshot at touch-down means each move is measured from where
                        // the drag began, so deltas do not build up across moves.
                        startX = event.rawX; startWeights = columnWeights
                        // Stops parents from taking over a horizontal drag while it is in
                        // progress.
                        view.parent?.requestDisallowInterceptTouchEvent(true); true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Reports the final weights once with true, so the caller can store them a
                        // single time.
                        onColumnWeightsChanged?.invoke(columnWeights, true)
                        view.parent?.requestDisallowInterceptTouchEvent(false); true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Floored at 0.01 so the scaling factor never drops to zero.
                        val total = startWeights.sum().coerceAtLeast(0.01f)
                        // The drag's share of the keyboard's width, not of this handle's.
                        val delta = (event.rawX - startX) / this@FlexKeyboardView.width.coerceAtLeast(1) * total
                        // Each side is clamped to 0.05 to 0.9 on its own, so after clamping the
                        // pair may no longer add up to what it started with.
                        val left = (startWeights[boundaryIndex] + delta).coerceIn(0.05f, 0.9f)
                        val right = (startWeights[boundaryIndex + 1] - delta).coerceIn(0.05f, 0.9f)
                        val next = columnWeights.toMutableList()
                        next[boundaryIndex] = left; next[boundaryIndex + 1] = right
                        // Dividing by the sum restores a total of 1 after clamping.
                        val sum = next.sum(); columnWeights = next.map { it / sum }
                        // Works only because adjustableColumns was filled in the same left,
                        // centre, right order as columnWeights.
                        adjustableColumns.forEachIndexed { index, column ->
                            val params = column.layoutParams as? LayoutParams
                            params?.weight = columnWeights[index]
                            // Assigning the params back makes the column lay out again with its
                            // new weight.
                            column.layoutParams = params
                        }
                        onColumnWeightsChanged?.invoke(columnWeights, false)
                        requestLayout(); true
                    }
                    else -> false
                }
            }
        }

    /** Slim drag handle between two rows; vertical drag moves their boundary. */
    private fun rowHeightHandle(boundaryIndex: Int): TextView = TextView(context).apply {
        text = ""
        textSize = 10f
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTextColor(parseColor(theme.accentColor, Color.rgb(35, 135, 245)))
        alpha = 0.55f
        isClickable = true
        isFocusable = false
        contentDescription = "${boundaryIndex + 1}${boundaryIndex + 2}"
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(ROW_HANDLE_DP))
        var startY = 0f
        var startWeights = emptyList<Float>()
        setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the start position and weights for this drag, as the column handle
                    // does.
                    startY = event.rawY; startWeights = rowWeights
                    // Keeps a parent such as a ScrollView from taking over the vertical drag.
                    view.parent?.requestDisallowInterceptTouchEvent(true); true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onRowWeightsChanged?.invoke(rowWeights, true)
                    view.parent?.requestDisallowInterceptTouchEvent(false); true
                }
                MotionEvent.ACTION_MOVE -> {
                    val total = startWeights.sum().coerceAtLeast(0.01f)
                    // Dragging up grows the upper row. Both rows are clamped so
                    // neither disappears.
                    val delta = -(event.rawY - startY) / dp(keyboardBodyHeightDp()).coerceAtLeast(1) * total
                    // The 0.08 to 0.60 clamp keeps any one row from taking most of the height or
                    // shrinking to nothing.
                    val upper = (startWeights[boundaryIndex] + delta).coerceIn(0.08f, 0.60f)
                    val lower = (startWeights[boundaryIndex + 1] - delta).coerceIn(0.08f, 0.60f)
                    val next = rowWeights.toMutableList()
                    next[boundaryIndex] = upper
                    next[boundaryIndex + 1] = lower
                    // Renormalised so the weights again sum to 1.
                    val sum = next.sum(); rowWeights = next.map { it / sum }
                    // In the nine-key builder these are the centre rows; index i of this list
                    // lines up with rowWeights[i].
                    adjustableRows.forEachIndexed { index, row ->
                        (row.layoutParams as? LayoutParams)?.weight = rowWeights.getOrElse(index) { 1f }
                        // Assigning the params back is what makes the row lay out again with its
                        // new weight.
                        row.layoutParams = row.layoutParams
                    }
                    // Right-column rows take the same weights, so they stay level with the centre
                    // rows.
                    adjustableRightRows.forEachIndexed { index, row ->
                        (row.layoutParams as? LayoutParams)?.weight = rowWeights.getOrElse(index) { 1f }
                        row.layoutParams = row.layoutParams
                    }
                    // Reports each intermediate value with false; the true report comes on
                    // ACTION_UP or ACTION_CANCEL.
                    onRowWeightsChanged?.invoke(rowWeights, false)
                    requestLayout(); true
                }
                else -> false
            }
        }
    }

    /**
     * Absolute-coordinate renderer for layouts whose keys carry `rect:[x,y,w,h]`
     * in a virtual `baseWidth` coordinate space. Keys are placed with FrameLayout
     * top-start gravity + margins; the scale factor is computed in a post()
     * callback once the container has been measured.
     */
    private fun renderAbsolute(layout: KeyboardLayout) {
        val baseW = layout.baseWidth
        // Keys without a rect are dropped and never drawn.
        val allKeys = layout.rows.flatten().filter { it.rect != null }
        // The lowest key edge, y + h, sets the virtual height; at least one key must have a rect,
        // or maxOf throws.
        val maxBottom = allKeys.maxOf { it.rect!![1] + it.rect[3] }.toFloat()

        val container = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
        addView(container)
        // Runs after the container has been laid out, because the scale depends on its real width.
        container.post {
            // For example, baseWidth 360 in a 1080 px container gives a scale of 3, so rect [30,
            // 0, 60, 50] becomes a 180 × 150 px key placed 90 px from the left.
            val scale = container.width.toFloat() / baseW
            // A container with zero width leaves the keyboard empty for this render.
            if (scale <= 0f) return@post
            // The container height is set to the scaled virtual height, so the whole layout keeps
            // its proportions.
            val totalH = (maxBottom * scale).toInt()
            container.layoutParams = container.layoutParams.apply { height = totalH }
            allKeys.forEach { key ->
                val r = key.rect!!
                val v = renderKey(key)
                val params = FrameLayout.LayoutParams(
                    (r[2] * scale).toInt(),
                    (r[3] * scale).toInt()
                ).apply {
                    // Top-start gravity makes the margins act as x and y coordinates.
                    gravity = Gravity.TOP or Gravity.START
                    leftMargin = (r[0] * scale).toInt()
                    topMargin = (r[1] * scale).toInt()
                }
                container.addView(v, params)
            }
        }
    }

    /**
     * A fixed 18 dp row, with one key gap above it.
     */
    private fun renderSectionHeader(section: KeyboardSection): TextView = TextView(context).apply {
        text = section.title
        textSize = 11f
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
        setTextColor(parseColor(theme.accentColor, Color.rgb(0, 229, 255)))
        setPadding(dp(8), 0, dp(8), 0)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(18)).apply {
            setMargins(0, dp(theme.keyGapDp), 0, 0)
        }
    }

    /**
     * The row is fixed at the theme key height unless fixedHeightDp is given; callers that add it
     * with their own params override this.
     */
    private fun renderRow(row: List<KeyboardKey>, fixedHeightDp: Int? = null): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(fixedHeightDp ?: theme.keyHeightDp))
            // Each key gets keyLayout, so its width is its share of key.width among the row's
            // keys.
            row.forEach { addView(renderKey(it)) }
        }
    }

    /**
     * Returns the bare TextView, or a FrameLayout holding the TextView plus a corner hint when the
     * key has a single-character long-press output.
     */
    private fun renderKey(key: KeyboardKey): View {
        // Utility, side and primary keys count as function keys for the text-size rule.
        val isFunction = key.style == "utility" || key.style == "side" || key.style == "primary"
        val textColor = when (key.style) {
            "primary" -> Color.WHITE
            "utility", "side" -> parseColor(theme.keyTextColor, Color.rgb(28, 36, 48))
            "command" -> parseColor(theme.accentColor, Color.rgb(35, 135, 245))
            else -> parseColor(theme.keyTextColor, Color.WHITE)
        }
        // Zero width with weight key.width gives widths proportional within a row; the absolute
        // and left-column builders replace these params when adding the view.
        val keyLayout = LayoutParams(0, LayoutParams.MATCH_PARENT, key.width).apply {
            // One dp less than the key gap on each side, never below zero.
            val margin = dp((theme.keyGapDp - 1).coerceAtLeast(0))
            setMargins(margin, 0, margin, 0)
        }
        val button = TextView(context).apply {
            text = key.label
            // For multi-character utility labels the size shrinks by 14% of the base, cut to a
            // whole number; with fontSizeSp 16 that is 16 − 2 = 14 sp.
            textSize = (
                theme.fontSizeSp + when {
                    key.style == "" -> 4
                    key.style == "" -> 1
                    key.style == "utility" && key.label.length > 1 -> -(theme.fontSizeSp * 0.14f).toInt()
                    isFunction -> 1
                    else -> 0
                }
                ).toFloat()
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = if (key.style != "" && key.style != "") 2 else 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(textColor)
            // Placeholder cells are drawn as empty gaps: no background, no
            // elevation and not clickable.
            background = if (key.tap.type == "placeholder") null else keyBackground(key)
            layoutParams = keyLayout
            elevation = if (key.tap.type == "placeholder") 0f else 1.5f
            isFocusable = false
            setOnClickListener {
                // While a hold-to-repeat is firing, swallow the click so one
                // long-press doesn't emit an extra character.
                if (repeatingKey == key) return@setOnClickListener
                // Haptic and sound feedback each follow their own theme switch.
                if (theme.haptic) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                if (theme.sound) playSoundEffect(SoundEffectConstants.CLICK)
                onKeyTap?.invoke(key)
            }
            // Repeatable keys (delete, cursor moves) auto-repeat while held;
            // other keys fire the long-press callback.
            setOnLongClickListener {
                if (theme.haptic) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // Repeatable keys start a repeat instead of firing onKeyLongPress; the click that
                // follows is dropped because repeatingKey is then set.
                if (isRepeatable(key)) {
                    startRepeat(key)
                } else {
                    onKeyLongPress?.invoke(key)
                }
                // Returning true marks the long press as handled.
                true
            }
            // Set after the listeners, which would make a placeholder clickable again.
            isClickable = key.tap.type != "placeholder"
            // Long-click follows clickability, so placeholders also ignore long presses.
            isLongClickable = isClickable
            // Icon mode needs both iconFont and iconCode to be non-blank; the lambda yields Unit
            // on success and null on any failure, and null makes the elvis branch fall back to the
            // styled label.
            key.iconFont.takeIf { !it.isNullOrBlank() && !key.iconCode.isNullOrBlank() }?.let { fontName ->
                runCatching {
                    key.iconCode?.let {
                        // The icon code is read as a hexadecimal code point, and the label is
                        // replaced by that one character.
                        text = String(Character.toChars(it.removePrefix("").toInt(16)))
                    }
                    // The font is loaded from assets/fonts/ by name; a missing file throws inside
                    // runCatching, which sends control to the text fallback below.
                    typeface = Typeface.createFromAsset(context.assets, "fonts/$fontName")
                }.getOrNull()
            } ?: run {
                // Also replaces any glyph that was set before a failure in the block above.
                text = styledLabel(key.label)
            }
            // Installed last, so the touch listener sees every event before the click and
            // long-click handling.
            installTouch(this, key)
        }
        // Small corner hint showing the key's single-character long-press output.
        val hint = longPressHint(key) ?: return button
        return FrameLayout(context).apply {
            // The wrapper takes over the row params, while the button inside is switched to fill
            // the wrapper.
            layoutParams = keyLayout
            addView(button, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            addView(TextView(context).apply {
                text = hint
                textSize = 9.5f
                gravity = Gravity.TOP or Gravity.END
                includeFontPadding = false
                setTextColor(parseColor(theme.accentColor, Color.rgb(35, 135, 245)))
                alpha = 0.85f
                setPadding(0, dp(2), dp(4), 0)
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
            })
        }
    }

    /**
     * A label with fewer than two parts, or with a blank first or remaining part, is returned
     * unchanged; otherwise the first part is on the top line and the rest, joined by spaces, is on
     * the second line at 62% size.
     */
    private fun styledLabel(label: String): CharSequence {
        // First part on top, the remaining parts below in smaller type.
        val parts = label.split(*charArrayOf())
        if (parts.size < 2) return label
        val top = parts.first()
        val bottom = parts.drop(1).joinToString(" ")
        if (top.isBlank() || bottom.isBlank()) return label
        val joined = "$top\n$bottom"
        return SpannableString(joined).apply {
            setSpan(
                RelativeSizeSpan(0.62f),
                top.length + 1,
                joined.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * A hint appears only for single-character insertText long presses and for the enter key code;
     * any other long-press action shows no hint.
     */
    private fun longPressHint(key: KeyboardKey): String? {
        val longPress = key.longPress ?: return null
        return when {
            longPress.type == "insertText" -> longPress.value?.takeIf { it.length == 1 }
            longPress.type == "keyCode" && longPress.value == "KEYCODE_ENTER" -> ""
            else -> null
        }
    }

    /**
     * Returns false from the touch listener wherever the view's own press, click and long-click
     * handling still has to run.
     */
    private fun installTouch(button: TextView, key: KeyboardKey) {
        var startX = 0f
        var startY = 0f
        var swiped = false
        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Each new touch clears the swipe flag, so one key can swipe again on the next
                    // gesture.
                    startX = event.x; startY = event.y; swiped = false
                    showPreview(key, view)
                    // Return false so the view still handles the touch and
                    // shows its pressed background.
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once a swipe has fired, later moves are consumed so nothing else fires for
                    // this gesture.
                    if (swiped) return@setOnTouchListener true
                    val dx = event.x - startX
                    val dy = event.y - startY
                    // Movement past the threshold on either axis counts as a swipe.
                    if (abs(dx) > swipeThresholdPx || abs(dy) > swipeThresholdPx) {
                        swiped = true
                        // A swipe ends any repeat that a long press started.
                        stopRepeat()
                        hidePreview()
                        // Cancel the button's pressed state, then fire the
                        // directional callback.
                        view.isPressed = false
                        if (theme.haptic) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        // The larger axis wins; equal distances count as vertical, and because
                        // view y grows downward a positive dy means a downward swipe.
                        if (abs(dx) > abs(dy)) {
                            // The elvis to Unit gives every branch the same type when the callback
                            // is unset.
                            if (dx > 0) onKeySwipeRight?.invoke(key) ?: Unit
                            else onKeySwipeLeft?.invoke(key) ?: Unit
                        } else {
                            if (dy > 0) onKeySwipeDown?.invoke(key) ?: Unit
                            else onKeySwipeUp?.invoke(key) ?: Unit
                        }
                        return@setOnTouchListener true
                    }
                    // Below the threshold the view keeps the touch, so its long-press timer keeps
                    // running.
                    false
                }
                MotionEvent.ACTION_UP -> {
                    stopRepeat()
                    hidePreview()
                    // Returning true consumes the trailing click only for swipes;
                    // a regular tap falls through to performClick().
                    swiped
                }
                // A cancel also ends the repeat and the preview, and consumes the event.
                MotionEvent.ACTION_CANCEL -> { stopRepeat(); hidePreview(); true }
                else -> false
            }
        }
    }

    /**
     * Delete, cursor moves and a KEYCODE_DEL key code are repeated while held; all other keys fire
     * onKeyLongPress.
     */
    private fun isRepeatable(key: KeyboardKey): Boolean {
        return key.tap.type == "delete"
            || key.tap.type == "moveCursor"
            || (key.tap.type == "keyCode" && key.tap.value == "KEYCODE_DEL")
    }

    private fun startRepeat(key: KeyboardKey) {
        // Set before scheduling, so the runnable and the click check both see the key.
        repeatingKey = key
        // The press is committed to repeat-mode — drop the preview popup so
        // it doesn't strand on screen.
        hidePreview()
        // Removing any pending run first keeps at most one repeat chain alive.
        handler.removeCallbacks(repeatRunnable)
        handler.postDelayed(repeatRunnable, REPEAT_DELAY_MS)
    }

    private fun stopRepeat() {
        // Removing the callback together with clearing the key ends the chain even if a run is
        // already queued.
        handler.removeCallbacks(repeatRunnable)
        repeatingKey = null
    }

    /** Key-press preview: a popup above the touched key. Skipped on command
     *  keys and on labels longer than two characters. */
    private fun showPreview(key: KeyboardKey, anchor: View) {
        // Blank labels and command-style keys never show a preview.
        if (key.label.isBlank() || key.style == "command") return
        hidePreview()
        // Preview the first part of a multi-part label.
        val glyph = key.label.split(*charArrayOf()).firstOrNull().orEmpty().ifBlank { key.label }
        if (glyph.length > 2) return // skip long labels — preview helps short keys only
        val previewView = TextView(context).apply {
            text = glyph
            textSize = theme.fontSizeSp * 1.6f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(parseColor(theme.keyTextColor, Color.WHITE))
            background = GradientDrawable().apply {
                setColor(parseColor(theme.keyPressedColor, Color.rgb(47, 95, 143)))
                cornerRadius = dp(theme.borderRadiusDp).toFloat()
            }
            setPadding(dp(18), dp(12), dp(18), dp(12))
        }
        // Sized to its content, which is measured below before the position is computed.
        val preview = PopupWindow(previewView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            // Non-touchable preview: the finger can keep moving to a neighbouring key
            // without this popup eating the drag; release still hides via ACTION_UP.
            isTouchable = false; isFocusable = false; isOutsideTouchable = false
            elevation = 8f
        }
        val anchorLoc = IntArray(2)
        // Window coordinates match the coordinate space that showAtLocation uses.
        anchor.getLocationInWindow(anchorLoc)
        // Measuring with UNSPECIFIED gives the popup's natural size before it is shown.
        previewView.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val popupW = previewView.measuredWidth
        val popupH = previewView.measuredHeight
        val parentW = resources.displayMetrics.widthPixels
        val edgeMargin = dp(4)
        val keyCenterX = anchorLoc[0] + anchor.width / 2
        val rawX = keyCenterX - popupW / 2
        // Keeps the popup on screen; for example, with a screen 1080 px wide, a 150 px popup and a
        // 12 px margin, x is held within 12 to 918. The floor on the upper bound keeps the range
        // valid when the popup is wider than the screen.
        val x = rawX.coerceIn(edgeMargin, (parentW - popupW - edgeMargin).coerceAtLeast(edgeMargin))
        // Placed 6 dp above the top edge of the key.
        val y = anchorLoc[1] - popupH - dp(6)
        // If showing fails, the popup is not stored and onKeyPreview is not called.
        runCatching {
            preview.showAtLocation(this, Gravity.NO_GRAVITY, x, y)
            previewPopup = preview
            onKeyPreview?.invoke(key)
        }
    }

    /**
     * Always reports null to onKeyPreview, even when no preview was showing.
     */
    private fun hidePreview() {
        previewPopup?.dismiss()
        previewPopup = null
        onKeyPreview?.invoke(null)
    }

    /** Builds a per-state StateListDrawable: pressed = translucent black overlay
     *  or the theme pressed color, normal = the style's fill with a 1dp
     *  translucent stroke. */
    private fun keyBackground(key: KeyboardKey): StateListDrawable {
        // Primary keys use the accent colour and default keys use keyBackgroundColor; any value
        // that fails to parse becomes the dark fallback fill below.
        val baseFill = when (key.style) {
            "primary" -> theme.accentColor
            "utility", "side" -> theme.functionKeyColor ?: if (isLightTheme()) "" else ""
            "command" -> if (isLightTheme()) "" else ""
            else -> theme.keyBackgroundColor
        }
        val pressedAlpha = theme.keyPressedAlpha
        // An alpha from 0.02 to 0.5 draws a black overlay, for example 0.2 gives alpha 51; any
        // other value uses the theme's pressed colour instead.
        val pressedColor = if (pressedAlpha in 0.02f..0.5f) {
            Color.argb((pressedAlpha * 255).toInt().coerceIn(1, 255), 0, 0, 0)
        } else {
            parseColor(theme.keyPressedColor, Color.rgb(47, 95, 143))
        }

        val pressed = GradientDrawable().apply {
            setColor(pressedColor)
            cornerRadius = dp(theme.borderRadiusDp).toFloat()
        }
        // Stroke keeps key edges legible: dark on light backgrounds, light on
        // dark ones.
        val strokeColor = if (isLightTheme()) 0x1F000000 else 0x2EFFFFFF
        val normal = GradientDrawable().apply {
            setColor(parseColor(baseFill, Color.rgb(30, 30, 46)))
            cornerRadius = dp(theme.borderRadiusDp).toFloat()
            setStroke(dp(1), strokeColor)
        }
        return StateListDrawable().apply {
            // The pressed state is added first because StateListDrawable uses the first matching
            // entry, and the empty state set matches every state.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
        }
    }

    private fun isLightTheme(): Boolean {
        // Uses the 299/587/114 brightness weights; white scores 255 and counts as light, while the
        // default (16, 16, 20) scores 16 and counts as dark.
        val c = parseColor(theme.backgroundColor, Color.rgb(16, 16, 20))
        val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
        // Perceived brightness; backgrounds above 160 count as light.
        return (r * 299 + g * 587 + b * 114) / 1000 > 160
    }

    /**
     * A null or malformed colour string gives the fallback instead of throwing.
     */
    private fun parseColor(value: String?, fallback: Int): Int =
        runCatching { Color.parseColor(value) }.getOrDefault(fallback)

    /**
     * The result is cut toward zero; 3 dp at density 2.625 is 7.875 px, which becomes 7.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Attach a vertical drag handle to [target]. Dragging down enlarges the
     * keys (taller cells), dragging up shrinks them, within 30..88 dp.
     *
     * The provided [onHeightDelta] is called with the new `keyHeightDp` on each
     * incremental change and [onCommit] once the drag ends.
     * Call removeResizeHandle() to clean up.
     */
    fun installResizeHandle(
        onHeightDelta: (newHeightDp: Int) -> Unit,
        onCommit: () -> Unit,
        target: ViewGroup
    ) {
        // Removing the old handle first keeps at most one resize handle on screen.
        removeResizeHandle()
        val handle = TextView(context).apply {
            text = ""
            textSize = 16f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(parseColor(theme.accentColor, Color.rgb(35, 135, 245)))
            alpha = 0.9f
            isClickable = true
            isFocusable = false
            contentDescription = "上下拖动调整键盘高度"
        }
        var startRawY = 0f
        var startHeightDp = 0
        var dragging = false
        handle.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startRawY = event.rawY
                    // The start height comes from the current theme, which
                    // rebuildWithCurrentHeight updates on every step.
                    startHeightDp = theme.keyHeightDp
                    dragging = true
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging) return@setOnTouchListener false
                    val density = resources.displayMetrics.density
                    // The drag distance is turned into whole dp, cut toward zero.
                    val deltaDp = ((event.rawY - startRawY) / density).toInt()
                    // Drag down (positive delta) grows the keys; drag up shrinks.
                    val next = (startHeightDp + deltaDp).coerceIn(30, 88)
                    // Rebuilds only when the whole-dp height actually changes, not on every pixel
                    // of movement.
                    if (next != theme.keyHeightDp) {
                        onHeightDelta(next)
                        // Updates theme.keyHeightDp, which the comparison on the next move reads.
                        rebuildWithCurrentHeight(next)
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        dragging = false
                        // The dragging flag makes onCommit fire once per drag, even if both UP and
                        // CANCEL arrive.
                        onCommit()
                    }
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    true
                }
                else -> false
            }
        }
        // A fixed 36 dp wide strip added to the end of the target.
        target.addView(handle, LayoutParams(dp(36), LayoutParams.MATCH_PARENT))
        resizeHandleView = handle
    }

    fun removeResizeHandle() {
        resizeHandleView?.let { handle ->
            (handle.parent as? ViewGroup)?.removeView(handle)
        }
        resizeHandleView = null
    }

    /** Rebuild the visible keyboard cells with a new key height without
     *  changing the underlying layout. Called from the resize handle so the
     *  user sees key cells grow / shrink as they drag. */
    private fun rebuildWithCurrentHeight(heightDp: Int) {
        // Does nothing before the first render.
        val layout = currentLayout ?: return
        // Only the key height changes; the rest of the theme is copied as it was.
        theme = theme.copy(keyHeightDp = heightDp)
        render(layout)
        // The new key height changes the height onMeasure computes, so a new layout pass is
        // requested.
        requestLayout()
    }
}
