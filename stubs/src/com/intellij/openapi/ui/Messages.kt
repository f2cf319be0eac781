// Stand-in for the IDE platform: message dialogs.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

object Messages {
  /**
   * The project is ignored here, unlike the platform, which parents the dialog to it.
   */
  fun showErrorDialog(project: Project?, message: String?, title: String) =
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)

  fun showInfoMessage(project: Project?, message: String?, title: String) =
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE)
}
