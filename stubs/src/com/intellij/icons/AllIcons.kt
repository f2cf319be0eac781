// Stand-in for the IDE platform: the look-and-feel's icons, painted as on a button so that any component can show them,
// else a blank placeholder.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.UIManager

object AllIcons {
  private val button = JButton()

  private fun icon(key: String): Icon = (UIManager.getIcon(key) ?: ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))).let { icon ->
    object : Icon by icon {
      override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = icon.paintIcon(button, g, x, y)
    }
  }

  object Nodes {
    val Folder = icon("FileView.directoryIcon")
  }

  object Actions {
    val Close = icon("InternalFrame.closeIcon")
    /**
     * The same look-and-feel icon as Close here, unlike the IDE, whose two close icons differ.
     */
    val CloseDarkGrey = icon("InternalFrame.closeIcon")
  }
}
