/*
 * A base for mouse-aware tree renderers that own a description label whose underline can be
 * switched. The panel itself is transparent.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.ui.components.JBLabel
import java.awt.font.TextAttribute
import javax.swing.JTree

/**
 * A renderer with a description label that can be underlined.
 */
abstract class LabelWithUnderlineCellRenderer(tree: JTree) : MouseAwareTreeCellRendererPanel(tree) {
  val description = JBLabel("")

  init {
    isOpaque = false
  }

  fun setUnderlined(underlined: Boolean) {
    // Derives from the current font, replacing only the underline attribute.
    description.font = description.font.deriveFont(mapOf(TextAttribute.UNDERLINE to if (underlined) TextAttribute.UNDERLINE_ON else -1))
  }
}
