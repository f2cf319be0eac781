// Stand-in for the IDE platform: a tree model with columns.
package com.intellij.ui.treeStructure.treetable

import javax.swing.JTree
import javax.swing.tree.TreeModel

interface TreeTableModel : TreeModel {
  fun getColumnCount(): Int

  fun getColumnName(column: Int): String

  fun getColumnClass(column: Int): Class<*>

  fun getValueAt(node: Any?, column: Int): Any?

  fun isCellEditable(node: Any?, column: Int): Boolean

  fun setValueAt(aValue: Any?, node: Any?, column: Int)

  fun setTree(tree: JTree?)
}
