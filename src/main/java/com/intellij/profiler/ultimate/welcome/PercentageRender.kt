/*
 * Replaces the default text with the value's string and a percent sign, so 12.5 shows as 12.5%.
 */
package com.intellij.profiler.ultimate.welcome

import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer

/**
 * Shows a percentage, right-aligned: "23%" for 23, nothing for null.
 */
class PercentageRender : DefaultTableCellRenderer() {
  init {
    horizontalAlignment = SwingConstants.RIGHT
  }

  override fun setValue(value: Any?) {
    text = value?.let { "$it%" } ?: ""
  }
}
