/*
 * Tracks which highlightable child of a tree renderer lies under the mouse. Listeners on the tree
 * call updateHighlighted on every move and on exit. It renders the hovered row into this panel,
 * lays the panel out at the row's size, and hit-tests the subclass's highlightables. The result is
 * stored in the highlighted fields.
 */
package com.intellij.profiler.ui.treetable

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.TreeCellRenderer

/**
 * A tree's cell renderer that follows the mouse: it knows which of its highlightable parts is under the pointer, and in
 * which row.
 */
abstract class MouseAwareTreeCellRendererPanel(private val tree: JTree) : JPanel(), TreeCellRenderer {
  var highlightedComponent: JComponent? = null
    private set
  /**
   * Holds -1 when the pointer is over no row or has left the tree.
   */
  var highlightedRow = -1
    private set
  var highlightedValue: Any? = null
    private set
  var isUpdateCursor = true

  init {
    val listener = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = updateHighlighted(e.x, e.y)

      override fun mouseExited(e: MouseEvent) = updateHighlighted(-1, -1)

      override fun mousePressed(e: MouseEvent) = this@MouseAwareTreeCellRendererPanel.mousePressed(e)
    }
    tree.addMouseListener(listener)
    tree.addMouseMotionListener(listener)
  }

  abstract fun getHighlightables(): Array<JComponent>

  /** Called for presses on the tree. */
  open fun mousePressed(event: MouseEvent) {}

  private fun updateHighlighted(x: Int, y: Int) {
    // The -1 coordinates from mouseExited match no row, so the path is null and every highlight
    // clears.
    val row = tree.getRowForLocation(x, y)
    val value = tree.getPathForRow(row)?.lastPathComponent
    var component: JComponent? = null
    if (value != null) {
      val bounds = tree.getRowBounds(row)
      getTreeCellRendererComponent(tree, value, tree.isRowSelected(row), tree.isExpanded(row), tree.model.isLeaf(value), row, false)
      setBounds(0, 0, bounds.width, bounds.height)
      doLayout()
      // The pointer is shifted into the row's own coordinates because the panel was laid out at
      // origin 0,0.
      component = getHighlightables().firstOrNull { it.isVisible && it.bounds.contains(x - bounds.x, y - bounds.y) }
    }
    // Repaints only on a change, so moves within one part cost no repaint.
    if (component != highlightedComponent || row != highlightedRow || value != highlightedValue) {
      highlightedComponent = component
      highlightedRow = row
      highlightedValue = value
      tree.repaint()
    }
    if (isUpdateCursor) tree.cursor = Cursor.getPredefinedCursor(if (component != null) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
  }
}
