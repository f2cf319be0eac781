// Stand-in for the IDE platform: labels, links and a tree beside a table.
package com.intellij.ui.components

import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableModel

open class JBLabel : JLabel {
  constructor(text: String) : super(text)

  constructor(icon: Icon) : super(icon)
}

open class ActionLink : JButton() {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    // The link color is fixed here, unlike the platform, which takes it from the current theme.
    foreground = Color(0x2470B3)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
  }
}

/**
 * A tree for model column 0 beside a table for the other columns (table column i is model column i + 1), the table's rows
 * and selection in step with the tree's rows.
 */
open class JBTreeTable(val model: TreeTableModel) : JPanel(BorderLayout()) {
  val tree = Tree(model)
  private val tableModel = object : AbstractTableModel() {
    override fun getRowCount() = tree.rowCount

    override fun getColumnCount() = model.getColumnCount() - 1

    override fun getColumnName(column: Int) = model.getColumnName(column + 1)

    override fun getColumnClass(column: Int) = model.getColumnClass(column + 1)

    override fun getValueAt(row: Int, column: Int) = model.getValueAt(tree.getPathForRow(row)?.lastPathComponent, column + 1)
  }
  val table = JBTable(tableModel)
  private val splitter = OnePixelSplitter()

  init {
    tree.isRootVisible = false
    model.setTree(tree)
    val rowsChanged = object : TreeModelListener, TreeExpansionListener {
      override fun treeNodesChanged(e: TreeModelEvent) = tableModel.fireTableDataChanged()
      override fun treeNodesInserted(e: TreeModelEvent) = tableModel.fireTableDataChanged()
      override fun treeNodesRemoved(e: TreeModelEvent) = tableModel.fireTableDataChanged()
      override fun treeStructureChanged(e: TreeModelEvent) = tableModel.fireTableDataChanged()
      override fun treeExpanded(event: TreeExpansionEvent) = tableModel.fireTableDataChanged()
      override fun treeCollapsed(event: TreeExpansionEvent) = tableModel.fireTableDataChanged()
    }
    model.addTreeModelListener(rowsChanged)
    tree.addTreeExpansionListener(rowsChanged)
    tree.addPropertyChangeListener(JTree.ROW_HEIGHT_PROPERTY) { table.rowHeight = tree.rowHeight.coerceAtLeast(1) }
    tree.addTreeSelectionListener {
      val row = tree.leadSelectionRow
      if (row < 0) table.clearSelection() else if (table.selectedRow != row) table.setRowSelectionInterval(row, row)
    }
    table.selectionModel.addListSelectionListener {
      val row = table.selectedRow
      if (row < 0) tree.clearSelection() else if (tree.leadSelectionRow != row) tree.setSelectionRow(row)
    }
    val header = JTable(DefaultTableModel(arrayOf<Any>(model.getColumnName(0)), 0)).tableHeader
    header.columnModel.getColumn(0).width = Short.MAX_VALUE.toInt()
    splitter.firstComponent = JScrollPane(tree).apply { setColumnHeaderView(header) }
    splitter.secondComponent = JScrollPane(table)
    setColumnProportion(.1f)
    add(splitter)
  }

  /** Gives each table column this part of the width. */
  fun setColumnProportion(proportion: Float) {
    splitter.proportion = 1 - proportion * table.columnCount
  }
}
