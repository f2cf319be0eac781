/*
 * Lets the user pick a JFR file and opens a recording as a Profiler tab. importProfilerDump parses
 * the file in a background task. onSuccess runs on the UI thread only when parsing returns
 * normally; there a non-empty result goes into the history, and its component is placed in a new
 * content named after the file. A parse failure reaches onThrowable instead, so nothing is
 * recorded and no tab appears.
 */
package com.intellij.profiler.actions

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.ultimate.ProfilerToolWindowFactory
import com.intellij.profiler.ultimate.jfr.JFRDumpParserProgressTracker
import com.intellij.profiler.ultimate.jfr.parseJFRDump
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ui.components.BorderLayoutPanel
import java.io.File

object ImportProfilerResultAction {
  /**
   * Returns null when the dialog is cancelled; the descriptor accepts single files with the jfr
   * extension.
   */
  fun chooseProfilerSnapshot(project: Project): VirtualFile? =
    FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileDescriptor("jfr"), project, null)

  /**
   * Parses the file in the background, then records it in the history and opens it in a tab of the Profiler tool window.
   */
  fun importProfilerDump(project: Project, file: File) {
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, profilerMessage("import.progress", file.name)) {
      // Written by run on the background thread and read by onSuccess afterwards; onSuccess runs
      // only after run has finished, so the lateinit is set by then.
      private lateinit var data: ProfilerData

      override fun run(indicator: ProgressIndicator) {
        data = parseJFRDump(project, file, JFRDumpParserProgressTracker(indicator))
      }

      override fun onSuccess() {
        // An empty result only gets an info message: it is neither added to the history nor
        // opened.
        if (data.isEmpty) {
          Messages.showInfoMessage(project, profilerMessage("import.empty", file.name), profilerMessage("import.title"))
          return
        }
        ProfileHistoryConfiguration.getInstance(project).add(file)
        val panel = BorderLayoutPanel()
        val content = ContentFactory.getInstance().createContent(panel, file.name, false)
        // The content itself is the parent Disposable handed to the view, which ties the view to
        // the tab.
        panel.addToCenter(data.doCreateTopLevelComponent(project, content))
        ProfilerToolWindowFactory.showContent(project, content)
      }

      override fun onThrowable(error: Throwable) {
        // Falls back to toString when the exception has no message, so the dialog still shows the
        // exception's class name.
        Messages.showErrorDialog(project, error.message ?: error.toString(), profilerMessage("import.title"))
      }
    })
  }
}
