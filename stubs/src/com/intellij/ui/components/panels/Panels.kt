// Stand-in for the IDE platform: a row layout with LEFT and RIGHT groups, and a transparent panel.
package com.intellij.ui.components.panels

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.LayoutManager2
import javax.swing.JPanel

class HorizontalLayout(private val gap: Int) : LayoutManager2 {
  private val right = mutableSetOf<Component>()

  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    // Any constraint other than RIGHT, null included, puts the component in the left group. The
    // platform layout also has a CENTER group, which this stub lacks.
    if (constraints == RIGHT) right += comp else right -= comp
  }

  override fun addLayoutComponent(name: String?, comp: Component) = addLayoutComponent(comp, name)

  override fun removeLayoutComponent(comp: Component) {
    right -= comp
  }

  override fun preferredLayoutSize(parent: Container): Dimension {
    val visible = parent.components.filter { it.isVisible }
    val insets = parent.insets
    return Dimension(visible.sumOf { it.preferredSize.width } + gap * maxOf(visible.size - 1, 0) + insets.left + insets.right,
                     (visible.maxOfOrNull { it.preferredSize.height } ?: 0) + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container) = preferredLayoutSize(parent)

  override fun maximumLayoutSize(target: Container) = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    val height = parent.height - insets.top - insets.bottom
    var left = insets.left
    var right = parent.width - insets.right
    for (component in parent.components.filter { it.isVisible }) {
      val width = component.preferredSize.width
      if (component in this.right) {
        right -= width
        component.setBounds(right, insets.top, width, height)
        right -= gap
      }
      else {
        component.setBounds(left, insets.top, width, height)
        left += width + gap
      }
    }
  }

  override fun getLayoutAlignmentX(target: Container) = .5f

  override fun getLayoutAlignmentY(target: Container) = .5f

  override fun invalidateLayout(target: Container) {}

  companion object {
    const val LEFT = "LEFT"
    const val RIGHT = "RIGHT"
  }
}

open class NonOpaquePanel(layout: LayoutManager, component: Component) : JPanel(layout) {
  init {
    isOpaque = false
    add(component)
  }
}
