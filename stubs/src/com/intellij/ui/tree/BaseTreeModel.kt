// Stand-in for the IDE platform: a tree model over getRoot and getChildren.
package com.intellij.ui.tree

import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

abstract class BaseTreeModel<T> : TreeModel {
  private val listeners = mutableListOf<TreeModelListener>()

  abstract fun getChildren(parent: Any?): List<T>?

  override fun getChild(parent: Any?, index: Int) = getChildren(parent)?.getOrNull(index)

  override fun getChildCount(parent: Any?) = getChildren(parent)?.size ?: 0

  override fun isLeaf(node: Any?) = getChildCount(node) == 0

  override fun getIndexOfChild(parent: Any?, child: Any?) = getChildren(parent)?.indexOf(child) ?: -1

  override fun valueForPathChanged(path: TreePath?, newValue: Any?) {}

  override fun addTreeModelListener(l: TreeModelListener) {
    listeners += l
  }

  override fun removeTreeModelListener(l: TreeModelListener) {
    listeners -= l
  }

  fun treeNodesInserted(path: TreePath, indices: IntArray, children: Array<out Any>) =
    listeners.toList().forEach { it.treeNodesInserted(TreeModelEvent(this, path, indices, children)) }

  fun treeNodesRemoved(path: TreePath, indices: IntArray, children: Array<out Any>) =
    listeners.toList().forEach { it.treeNodesRemoved(TreeModelEvent(this, path, indices, children)) }
}
