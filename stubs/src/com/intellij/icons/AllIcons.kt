// Stand-in for the IDE platform: the look-and-feel's icons, painted as on a button so that any component can show them.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.UIManager

object AllIcons {
  private val button = JButton()

  private fun icon(key: String): Icon = UIManager.getIcon(key).let { icon ->
    object : Icon by icon {
      override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = icon.paintIcon(button, g, x, y)
    }
  }

  object Nodes {
    val Folder = icon("FileView.directoryIcon")
  }

  object Actions {
    val Close = icon("InternalFrame.closeIcon")
    val CloseDarkGrey = icon("InternalFrame.closeIcon")
  }
}
