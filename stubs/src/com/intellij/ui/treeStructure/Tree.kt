// Stand-in for the IDE platform: a JTree with an empty text.
package com.intellij.ui.treeStructure

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model) {
  class ExpandableItemsHandler {
    var isEnabled = true
  }

  val emptyText = StatusText(this) { isEmpty }
  val expandableItemsHandler = ExpandableItemsHandler()

  init {
    // Row widths are measured on every query, so a renderer that grows on the selected row is laid out in full.
    isLargeModel = true
  }

  val isEmpty: Boolean get() = model.root == null || !isRootVisible && model.getChildCount(model.root) == 0

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    emptyText.paint(g)
  }
}
