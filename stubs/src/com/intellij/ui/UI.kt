// Stand-in for the IDE platform: Swing helpers: splitter, popup trigger, scroll panes, text attributes.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

open class AncestorListenerAdapter : AncestorListener {
  override fun ancestorAdded(event: AncestorEvent) {}

  override fun ancestorRemoved(event: AncestorEvent) {}

  override fun ancestorMoved(event: AncestorEvent) {}
}

object ComponentUtil {
  fun getScrollPane(component: Component) = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, component) as JScrollPane?
}

object ScrollPaneFactory {
  fun createScrollPane(component: Component) = JScrollPane(component)
}

/** Two components side by side, the first taking [proportion] of the width. */
open class OnePixelSplitter(proportion: Float = .5f) : JPanel(null) {
  var proportion = proportion
    set(value) {
      field = value
      revalidate()
    }
  var firstComponent: JComponent? = null
    set(value) {
      replace(field, value)
      field = value
    }
  var secondComponent: JComponent? = null
    set(value) {
      replace(field, value)
      field = value
    }

  private fun replace(old: JComponent?, new: JComponent?) {
    old?.let(::remove)
    new?.let(::add)
    revalidate()
  }

  /**
   * No divider to drag here: the split moves only when proportion is set, unlike the IDE's
   * splitter.
   */
  override fun doLayout() {
    val first = (width * proportion).toInt()
    firstComponent?.setBounds(0, 0, first, height)
    secondComponent?.setBounds(first + 1, 0, width - first - 1, height)
  }
}

abstract class PopupHandler : MouseAdapter() {
  abstract fun invokePopup(comp: Component?, x: Int, y: Int)

  override fun mousePressed(e: MouseEvent) = handle(e)

  override fun mouseReleased(e: MouseEvent) = handle(e)

  private fun handle(e: MouseEvent) {
    if (!e.isPopupTrigger) return
    invokePopup(e.component, e.x, e.y)
    e.consume()
  }
}

class SimpleTextAttributes(val fgColor: Color?) {
  companion object {
    val REGULAR_ATTRIBUTES = SimpleTextAttributes(null)
    val LINK_PLAIN_ATTRIBUTES = SimpleTextAttributes(Color(0x2470B3))
  }
}
