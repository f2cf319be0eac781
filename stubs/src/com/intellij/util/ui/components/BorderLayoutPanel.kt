// Stand-in for the IDE platform: a panel with a BorderLayout.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout()) {
  fun addToCenter(component: Component) = apply { add(component, BorderLayout.CENTER) }

  fun addToTop(component: Component) = apply { add(component, BorderLayout.NORTH) }

  fun addToBottom(component: Component) = apply { add(component, BorderLayout.SOUTH) }
}
