// Stand-in for the IDE platform: the run configuration editor, a plain modal dialog.
package com.intellij.execution.impl

import com.intellij.openapi.project.Project
import java.awt.Frame
import javax.swing.JDialog

class EditConfigurationsDialog(project: Project) {
  /**
   * An empty dialog here; the IDE's edits the project's run configurations.
   */
  fun show() = JDialog(null as Frame?, "Run/Debug Configurations", true).run {
    defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
    setSize(500, 350)
    isVisible = true
  }
}
