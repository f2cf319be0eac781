// Stand-in for the IDE platform: opens a file's folder in the desktop's file manager.
package com.intellij.ide.actions

import java.awt.Desktop
import java.io.File

class RevealFileAction {
  companion object {
    /**
     * A fixed name here; the IDE's names the platform's file manager.
     */
    fun getActionName() = "Open Containing Folder"

    fun openFile(file: File) = Desktop.getDesktop().open(file.parentFile)
  }
}
