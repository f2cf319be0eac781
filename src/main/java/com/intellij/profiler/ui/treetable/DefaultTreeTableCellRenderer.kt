/*
 * A table renderer for a JBTreeTable's table part that takes each cell's horizontal alignment from
 * a function the caller supplies.
 */
package com.intellij.profiler.ui.treetable

import com.intellij.ui.components.JBTreeTable
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/**
 * Aligns each column by [alignment] of its tree-table model column.
 */
class DefaultTreeTableCellRenderer(private val alignment: (Int) -> Int) : DefaultTableCellRenderer() {
  override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int,
                                             column: Int): Component {
    // Focus is always passed as false, so cells never draw the focus border.
    super.getTableCellRendererComponent(table, value, isSelected, false, row, column)
    // The function receives the model index plus one: the first model column, wherever it sits in
    // the view, is passed as 1.
    horizontalAlignment = alignment(table.convertColumnIndexToModel(column) + 1)
    return this
  }

  companion object {
    /** The table's default renderer; a renderer set on a single column stays in force. */
    fun install(treeTable: JBTreeTable, alignment: (Int) -> Int) =
      treeTable.table.setDefaultRenderer(Any::class.java, DefaultTreeTableCellRenderer(alignment))
  }
}
