// Stand-in for the IDE platform: a JTable with an empty text.
package com.intellij.ui.table

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
  val emptyText = StatusText(this) { rowCount == 0 }

  init {
    fillsViewportHeight = true
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    emptyText.paint(g)
  }
}
