/*
 * Shows candidate words in a horizontal scrolling strip, optionally led by the raw composing text
 * and a thin divider, plus a count button that opens a popup grid of every candidate. render
 * stores the list, callback, strip limit and composing text, sets visibility, dismisses any open
 * grid and then calls rebuildStrip, which clears the strip and rebuilds its children from that
 * stored state. applyTheme recomputes the stored colors and also rebuilds the strip, so either
 * call refreshes what is on screen. The grid popup is held in expandedPopup until collapse or its
 * own dismiss listener clears it. Tapping any strip or grid cell passes that cell's word to the
 * most recent pick callback.
 */
package com.yourname.flexime.keyboard

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.yourname.flexime.theme.KeyboardTheme

/**
 * Horizontal candidate strip + expandable vertical grid.
 *
 * Strip: [composing raw chip] | scrollable candidate list
 * Grid: tapping ▼ shows a multi-row grid above the strip.
 */
class CandidateBarView(context: Context) : FrameLayout(context) {

    /**
     * Placeholder theme, applied once by init so colors are set before any host call to
     * applyTheme.
     */
    private var theme = KeyboardTheme("default_dark", "Default Dark")

    private val strip = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        // With clipping to padding off, the row's side padding scrolls with the content instead of
        // acting as a fixed inset.
        clipToPadding = false
    }

    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, dp(6), 0)
    }

    // Composing raw-pinyin chip — pre-allocated, reused every keystroke
    private val composingChip = TextView(context).apply {
        // This chip and the divider below are added to the row again on every rebuild, which works
        // only because rebuildStrip first detaches all of the row's children.
        textSize = 15f
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setBackgroundColor(Color.TRANSPARENT)
    }

    // Thin divider shown after composing chip — allocated once
    private val composingDivider = View(context).apply {
        // This default is restored by applyTheme whenever the theme has no dividerColor.
        setBackgroundColor(0x33999999)
    }

    /**
     * Both inks are overwritten by applyTheme and read when strip cells and the grid are built, so
     * they take effect only on the next rebuild.
     */
    private var composingInk = Color.rgb(5, 5, 5)
    private var selectedInk  = Color.rgb(54, 109, 155)

    // Current data
    private var allCandidates: List<String> = emptyList()
    /**
     * Cells look up this field when tapped rather than keeping their own copy, so every tap goes
     * to whatever callback render stored last.
     */
    private var onCandidate: (String) -> Unit = {}
    private var stripLimit = 6
    private var currentComposing: String = ""
    var uiLanguage: String = "zh"

    // Expanded grid popup
    private var expandedPopup: PopupWindow? = null

    /**
     * Reports true only while the popup is actually on screen; a dismissed popup counts as
     * collapsed.
     */
    val isExpanded: Boolean get() = expandedPopup?.isShowing == true

    // ── init ──────────────────────────────────────────────────────────────────

    init {
        // Clipping is turned off here and on the strip, so child content may draw outside the
        // bar's own bounds.
        clipChildren = false
        clipToPadding = false

        strip.addView(row, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))

        addView(strip, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT))
        // Works only because every field it reads is declared above this block; at this point the
        // list is still empty, so rebuildStrip only clears the row.
        applyTheme(theme)
    }

    // ── Theme ─────────────────────────────────────────────────────────────────

    fun applyTheme(next: KeyboardTheme) {
        theme = next
        setBackgroundColor(parseColor(theme.candidateBackgroundColor, Color.rgb(21, 21, 26)))
        // A missing composing color falls back to the accent color, and the fixed color is used
        // only if that string also fails to parse.
        composingInk = parseColor(theme.composingTextColor ?: theme.accentColor, Color.rgb(5, 5, 5))
        selectedInk  = parseColor(theme.candidateSelectedColor ?: theme.accentColor,
                                   Color.rgb(54, 109, 155))
        // The parsed value is used only when the theme sets dividerColor; otherwise the divider
        // keeps its fixed default.
        val dividerInk = parseColor(theme.dividerColor ?: "#999999", Color.rgb(153,153,153))
        composingDivider.setBackgroundColor(
            if (theme.dividerColor != null) dividerInk else 0x33999999
        )
        rebuildStrip()
    }

    // ── render ────────────────────────────────────────────────────────────────

    fun render(
        candidates: List<String>,
        onPick: (String) -> Unit,
        stripLimit: Int = 6,
        composing: String = ""
    ) {
        allCandidates = candidates
        onCandidate   = onPick
        // The limit is raised to at least 2, so a requested limit of 0 or 1 still shows two
        // candidates.
        this.stripLimit = stripLimit.coerceAtLeast(2)
        currentComposing = composing

        // An empty list hides the whole bar, and onShowChanged fires on every render, not only
        // when visibility changes.
        visibility = if (candidates.isEmpty()) View.GONE else View.VISIBLE
        onShowChanged?.invoke(candidates.isNotEmpty())
        // Closes the grid so it never keeps showing a list that has just been replaced.
        collapse() // reset grid to strip mode whenever list changes
        rebuildStrip()
    }

    // Called on each render with true while candidates are on screen.
    var onShowChanged: ((Boolean) -> Unit)? = null

    // ── Collapse / show strip ─────────────────────────────────────────────────

    fun collapse() {
        // Does nothing when no popup is open; the field is cleared here and again by the popup's
        // dismiss listener.
        expandedPopup?.dismiss()
        expandedPopup = null
    }

    // ── Rebuild strip ─────────────────────────────────────────────────────────

    private fun rebuildStrip() {
        // Clearing first is required, because adding the reused chip or divider while it still has
        // a parent would throw.
        row.removeAllViews()

        // Re-apply composing ink in case theme changed
        composingChip.setTextColor(composingInk)

        // With no candidates the composing text is not shown either, even when it is not blank.
        if (allCandidates.isEmpty()) return

        // Composing chip
        if (currentComposing.isNotBlank()) {
            // The chip and divider appear only for composing text that is not blank; whitespace
            // alone counts as blank.
            composingChip.text = currentComposing
            row.addView(composingChip, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
            ).also { it.setMargins(dp(6), 0, dp(4), 0) })
            row.addView(composingDivider, LinearLayout.LayoutParams(dp(1), dp(22)).also {
                it.setMargins(dp(4), 0, dp(6), 0)
            })
        }

        // Candidates in strip
        allCandidates.take(stripLimit).forEachIndexed { index, word ->
            row.addView(
                stripCell(word, first = (index == 0)),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
                ).also { it.setMargins(dp(8), 0, dp(8), 0) }
            )
        }

        // Expand button (only if more candidates exist)
        if (allCandidates.size > stripLimit) {
            // Shows how many candidates are hidden, e.g. 10 candidates with a limit of 6 gives
            // "▼4".
            val more = TextView(context).apply {
                text = "▼${allCandidates.size - stripLimit}"
                textSize = 13f
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(parseColor(theme.accentColor, Color.rgb(35, 135, 245)))
                setPadding(dp(14), 0, dp(14), 0)
                minWidth = dp(44)
                minHeight = dp(theme.candidateHeightDp)
                isClickable = true
                isFocusable = false
                // The grid lists all candidates, including the ones already visible in the strip.
                setOnClickListener { showExpandedGrid() }
            }
            row.addView(more, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
    }

    // ── Expanded vertical grid ────────────────────────────────────────────────

    private fun showExpandedGrid() {
        // Guards a click on a stale button after the list has been emptied.
        if (allCandidates.isEmpty()) return

        // Build grid content
        val grid = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(6))
            background = GradientDrawable().apply {
                setColor(parseColor(theme.candidateBackgroundColor, Color.rgb(21, 21, 26)))
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), 0x22000000)
            }
        }

        // Composing chip at top of grid
        if (currentComposing.isNotBlank()) {
            grid.addView(TextView(context).apply {
                text = currentComposing
                textSize = 14f
                includeFontPadding = false
                setTextColor(composingInk)
                setPadding(dp(8), dp(4), dp(8), dp(8))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Rows of candidates — 4 per row
        val colCount = 4
        // Splits the list into rows of four, e.g. 10 words give rows of 4, 4 and 2.
        val rows = allCandidates.chunked(colCount)
        rows.forEach { rowItems ->
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            rowItems.forEach { word ->
                rowLayout.addView(gridCell(word), LinearLayout.LayoutParams(0, dp(48), 1f))
            }
            // Pad last row
            if (rowItems.size < colCount) {
                // Blank weighted views fill the short last row so its cells keep a quarter of the
                // width like the full rows.
                repeat(colCount - rowItems.size) {
                    rowLayout.addView(View(context),
                        LinearLayout.LayoutParams(0, dp(48), 1f))
                }
            }
            grid.addView(rowLayout, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)
            ))
        }

        // Collapse arrow at bottom
        val collapseBtn = TextView(context).apply {
            text = "▲ 收起"
            textSize = 13f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(parseColor(theme.accentColor, Color.rgb(35, 135, 245)))
            minHeight = dp(44)
            isClickable = true
            setOnClickListener { collapse() }
        }
        grid.addView(collapseBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44)
        ))

        // Measure for popup height
        val screenW = width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        // The grid is measured at an exact width with unbounded height, so its measuredHeight is
        // known before the popup is placed.
        grid.measure(
            MeasureSpec.makeMeasureSpec(screenW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )

        val popup = PopupWindow(
            grid,
            screenW,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            isTouchable = true
            // The popup does not take focus from the window it sits over, but outside touches
            // still dismiss it.
            isFocusable = false
            isOutsideTouchable = true
            elevation = 8f
            // This clears the field whatever the cause of dismissal, so isExpanded stays accurate.
            setOnDismissListener { expandedPopup = null }
        }

        // Position the grid just above the candidate bar, clamped to the window top.
        val barLocation = IntArray(2)
        // The popup is placed in window coordinates, so the bar's position must be in the same
        // coordinate space.
        getLocationInWindow(barLocation)
        // barLocation[1] = window-y of candidate bar top
        val popupHeight = grid.measuredHeight
        // E.g. a bar top at y=900 with a 600px grid gives y=300; a 1000px grid is clamped to 0 and
        // then overlaps the bar.
        val showY = (barLocation[1] - popupHeight).coerceAtLeast(0)
        expandedPopup = popup
        popup.showAtLocation(this, Gravity.NO_GRAVITY, 0, showY)
    }

    // ── Cells ─────────────────────────────────────────────────────────────────

    private fun stripCell(text: String, first: Boolean): TextView {
        return TextView(context).apply {
            this.text = text
            // The first candidate is drawn 1 sp larger and in selectedInk to mark it as the
            // default pick.
            textSize = (theme.candidateFontSizeSp + if (first) 1 else 0).toFloat()
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            minWidth = dp(44)
            minHeight = dp(theme.candidateHeightDp)
            setTextColor(if (first) selectedInk else parseColor(theme.candidateTextColor, Color.WHITE))
            // Transparent button — no ripple, preserves native look
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = true
            isFocusable = false
            // Passes the cell's own word and reads the callback field at tap time.
            setOnClickListener { onCandidate(text) }
        }
    }

    /**
     * Grid cells get their width from the row's weights and their height from the fixed 48dp rows,
     * so unlike strip cells they set no minimum width.
     */
    private fun gridCell(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = theme.candidateFontSizeSp.toFloat()
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            minHeight = dp(48)
            setTextColor(parseColor(theme.candidateTextColor, Color.WHITE))
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = true
            isFocusable = false
            setOnClickListener { onCandidate(text) }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun parseColor(value: String?, fallback: Int): Int = try {
        // Any exception thrown while parsing, including a null or malformed string, returns the
        // fallback.
        Color.parseColor(value)
    } catch (_: Throwable) {
        fallback
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 6 dp at density 2.75 gives 16.5, stored
     * as 16.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
