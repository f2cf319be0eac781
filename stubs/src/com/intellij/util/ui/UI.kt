// Stand-in for the IDE platform: scaling, borders, colours and the text that an empty component shows.
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

object JBUI {
  /**
   * Returns its argument unchanged, whereas the platform multiplies it by the current UI scale
   * factor.
   */
  fun scale(i: Int) = i

  /**
   * These are plain unscaled EmptyBorders, where the platform gives borders sized by the UI scale.
   */
  object Borders {
    fun empty() = EmptyBorder(0, 0, 0, 0)

    fun empty(vertical: Int, horizontal: Int) = EmptyBorder(vertical, horizontal, vertical, horizontal)

    fun empty(top: Int, left: Int, bottom: Int, right: Int) = EmptyBorder(top, left, bottom, right)

    fun emptyLeft(left: Int) = EmptyBorder(0, left, 0, 0)
  }
}

object UIUtil {
  fun putClientProperty(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)

  fun getControlColor(): Color = UIManager.getColor("control")
}

/** Lines of text fragments, painted while [isEmpty]; a click on a fragment with a listener calls it. */
open class StatusText(private val owner: JComponent, private val isEmpty: () -> Boolean) {
  private class Fragment(val text: String, val attributes: SimpleTextAttributes, val listener: ActionListener?) {
    var bounds = Rectangle()
  }

  private val lines = mutableListOf<MutableList<Fragment>>()

  var text: String
    get() = lines.joinToString("\n") { line -> line.joinToString("") { it.text } }
    set(value) {
      clear().appendText(value)
    }

  init {
    owner.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (!isEmpty()) return
        val fragment = lines.flatten().firstOrNull { it.listener != null && it.bounds.contains(e.point) } ?: return
        fragment.listener!!.actionPerformed(ActionEvent(owner, ActionEvent.ACTION_PERFORMED, fragment.text))
      }
    })
  }

  fun clear() = apply { lines.clear() }

  fun appendText(text: String) = append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES, null, lines.isEmpty())

  fun appendSecondaryText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?) = append(text, attributes, listener, true)

  fun appendLine(text: String) = appendLine(text, SimpleTextAttributes.REGULAR_ATTRIBUTES, null)

  fun appendLine(text: String, attributes: SimpleTextAttributes, listener: ActionListener?) = append(text, attributes, listener, true)

  private fun append(text: String, attributes: SimpleTextAttributes, listener: ActionListener?, newLine: Boolean) = apply {
    if (newLine) lines += mutableListOf<Fragment>()
    lines.last() += Fragment(text, attributes, listener)
    owner.repaint()
  }

  fun paint(g: Graphics) {
    if (!isEmpty()) return
    val metrics = g.fontMetrics
    var y = owner.insets.top + metrics.height
    for (line in lines) {
      var x = (owner.width - line.sumOf { metrics.stringWidth(it.text) }) / 2
      for (fragment in line) {
        val width = metrics.stringWidth(fragment.text)
        g.color = fragment.attributes.fgColor ?: owner.foreground
        g.drawString(fragment.text, x, y + metrics.ascent)
        fragment.bounds = Rectangle(x, y, width, metrics.height)
        x += width
      }
      y += metrics.height + 2
    }
  }
}
