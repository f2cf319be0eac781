// Stand-in for the IDE platform: the run configuration editor, a plain modal dialog.
package com.intellij.execution.impl

import com.intellij.openapi.project.Project
import java.awt.Dimension
import javax.swing.JDialog

class EditConfigurationsDialog(project: Project) : JDialog(null as java.awt.Frame?, "Run/Debug Configurations", true) {
  init {
    size = Dimension(500, 350)
  }
}
