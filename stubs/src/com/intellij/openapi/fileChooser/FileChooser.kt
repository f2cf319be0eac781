// Stand-in for the IDE platform: file choosing over a JFileChooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class FileChooserDescriptor(val folders: Boolean, val extension: String?)

object FileChooserDescriptorFactory {
  fun createSingleFolderDescriptor() = FileChooserDescriptor(true, null)

  fun createSingleFileDescriptor(extension: String) = FileChooserDescriptor(false, extension)
}

object FileChooser {
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? {
    val chooser = JFileChooser(toSelect?.path)
    if (descriptor.folders) chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    descriptor.extension?.let { chooser.fileFilter = FileNameExtensionFilter("*.$it", it) }
    // The project is ignored and the dialog has no owner window, unlike the platform, which
    // parents it to the project.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return VirtualFile(chooser.selectedFile.path)
  }
}
