/*
 * End-to-end tests of importing a snapshot. A real recording should open a tab with its call tree
 * and event table and add a history entry. A file that is not a recording should only show an
 * error dialog.
 */
package com.intellij.profiler

import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.api.ProfileHistoryConfiguration
import java.nio.file.Files
import java.time.Duration
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import jdk.jfr.Recording
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportProfilerResultActionTest {
  @Test
  fun `a recording opens into a tab with its call tree and event types`() {
    val file = Files.createTempFile("busy", ".jfr").toFile()
    // Sampling every 10 ms for one second gives up to about a hundred execution samples of the
    // busy loop.
    Recording().use { recording ->
      recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10))
      recording.start()
      val end = System.currentTimeMillis() + 1000
      while (System.currentTimeMillis() < end) BusyProgram.hotMethod()
      recording.stop()
      recording.dump(file.toPath())
    }
    val (project, toolWindow) = openProfiler()
    ImportProfilerResultAction.importProfilerDump(project, file)
    // The new tab is named after the file, so seeing it selected shows that onSuccess has run.
    waitFor("the snapshot tab") { toolWindow.contentManager.selectedContent?.displayName == file.name }

    val component = onEdt { toolWindow.contentManager.selectedContent!!.component }
    val root = component.findAll<JTree>().single().model.root as DefaultMutableTreeNode
    val nodes = root.depthFirstEnumeration().toList().map { it.toString() }
    // Labels are the frame name followed by the count in parentheses, hence the prefix match.
    assertTrue(nodes.any { it.startsWith("com.intellij.profiler.BusyProgram.hotMethod (") })
    val events = component.findAll<JTable>().single().model
    assertTrue((0 until events.rowCount).any { events.getValueAt(it, 0) == "jdk.ExecutionSample" })
    assertEquals(file, ProfileHistoryConfiguration.getInstance(project).history().first().file)
  }

  @Test
  fun `a file that is not a recording gives an error dialog and no tab`() {
    val file = Files.createTempFile("text", ".jfr").toFile().apply { writeText("not a recording") }
    val (project, toolWindow) = openProfiler()
    ImportProfilerResultAction.importProfilerDump(project, file)
    waitFor("the error dialog") { JDialog.getWindows().any { it is JDialog && it.isVisible } }
    onEdt {
      val dialog = JDialog.getWindows().single { it is JDialog && it.isVisible } as JDialog
      assertEquals(JOptionPane.ERROR_MESSAGE, dialog.findAll<JOptionPane>().single().messageType)
      dialog.dispose()
    }
    // Only the welcome tab remains, and the history stays empty because it is filled only after a
    // successful parse.
    assertEquals(1, onEdt { toolWindow.contentManager.contents.size })
    assertTrue(ProfileHistoryConfiguration.getInstance(project).history().isEmpty())
  }
}
