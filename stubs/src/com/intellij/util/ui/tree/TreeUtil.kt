// Stand-in for the IDE platform: tree helpers.
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.tree.TreePath

object TreeUtil {
  /** The path of the row that spans y, wherever x lies in it. */
  fun getPathForLocation(tree: JTree, x: Int, y: Int): TreePath? {
    val path = tree.getClosestPathForLocation(x, y) ?: return null
    return path.takeIf { tree.getPathBounds(it)?.let { b -> y >= b.y && y < b.y + b.height } == true }
  }
}
