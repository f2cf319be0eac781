// Stand-in for the IDE platform: the look-and-feel's icon where it has one, else a blank placeholder.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.UIManager

object AllIcons {
  private fun icon(key: String): Icon = UIManager.getIcon(key) ?: ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  object Nodes {
    val Folder = icon("FileView.directoryIcon")
  }

  object Actions {
    val Close = icon("InternalFrame.closeIcon")
    val CloseDarkGrey = icon("InternalFrame.closeIcon")
  }
}
