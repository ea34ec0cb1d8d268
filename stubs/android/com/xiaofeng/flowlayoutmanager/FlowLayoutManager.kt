// Stand-in for the FlowLayoutManager library (no registry here serves it): a RecyclerView layout
// manager that lays items left to right in rows, starting a new row when the next item does not fit,
// each row aligned as set. It does not scroll: every item is laid out.
package com.xiaofeng.flowlayoutmanager

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class FlowLayoutManager : RecyclerView.LayoutManager() {
    private var alignment = Alignment.LEFT

    /** Items per row are only bounded by the width here. */
    fun removeItemPerLineLimit() = this

    fun setAlignment(alignment: Alignment) = apply { this.alignment = alignment }

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val available = width - paddingLeft - paddingRight
        val row = ArrayList<View>()
        var x = 0
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until state.itemCount) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val w = getDecoratedMeasuredWidth(child) + margins(child).let { it.leftMargin + it.rightMargin }
            val h = getDecoratedMeasuredHeight(child) + margins(child).let { it.topMargin + it.bottomMargin }
            if (row.isNotEmpty() && x + w > available) {
                placeRow(row, x, y, available)
                row.clear()
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            row.add(child)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
        placeRow(row, x, y, available)
    }

    private fun margins(child: View) = child.layoutParams as RecyclerView.LayoutParams

    private fun placeRow(row: List<View>, rowWidth: Int, top: Int, available: Int) {
        var left = paddingLeft + when (alignment) {
            Alignment.LEFT -> 0
            Alignment.CENTER -> maxOf(0, (available - rowWidth) / 2)
            Alignment.RIGHT -> maxOf(0, available - rowWidth)
        }
        for (child in row) {
            val lp = margins(child)
            val w = getDecoratedMeasuredWidth(child)
            layoutDecorated(child, left + lp.leftMargin, top + lp.topMargin, left + lp.leftMargin + w,
                top + lp.topMargin + getDecoratedMeasuredHeight(child))
            left += w + lp.leftMargin + lp.rightMargin
        }
    }
}
