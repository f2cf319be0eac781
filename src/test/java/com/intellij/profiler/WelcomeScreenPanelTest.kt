/*
 * UI tests of the profiler's welcome screen against a real JVM: one BusyProgram process is started
 * before all tests and destroyed after them, and each test opens its own project and tool window.
 * The tests find components by type, send synthetic mouse events to trees and do every UI read and
 * click inside onEdt. They then check the snapshot history, the process list and its menu, a
 * recording of the program, and the live charts.
 */
package com.intellij.profiler

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.ultimate.JavaLocalAttachProfilerProvider
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.ProfilerToolWindowFactory
import com.intellij.profiler.ultimate.getAllJavaProcesses
import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.profiler.ultimate.welcome.LineChart
import com.intellij.profiler.ultimate.welcome.WelcomeScreenPanel
import com.intellij.profiler.ultimate.welcome.actions.CaptureMemorySnapshot
import com.intellij.profiler.ultimate.welcome.showCpuAndMemoryCharts
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import showProfilerToolWindow

class WelcomeScreenPanelTest {
  companion object {
    /**
     * Shared by all tests through programProcess; lateinit works because JUnit runs startProgram
     * before any test.
     */
    private lateinit var program: Process

    @BeforeAll
    @JvmStatic
    fun startProgram() {
      program = startBusyProgram()
    }

    @AfterAll
    @JvmStatic
    fun stopProgram() {
      program.destroy()
    }
  }

  private fun JTree.rows() = (0 until rowCount).map { getPathForRow(it).lastPathComponent }

  /**
   * Sends a synthetic event straight to the tree with no modifiers and click count 1; the
   * popup-trigger flag is set only for BUTTON3, so a right press counts as a popup trigger.
   */
  private fun JTree.mouse(id: Int, x: Int, y: Int, button: Int = MouseEvent.BUTTON1) =
    dispatchEvent(MouseEvent(this, id, 0, 0, x, y, 1, button == MouseEvent.BUTTON3, button))

  /**
   * single throws unless exactly one listed Java process has the program's pid, so a list that
   * misses the program fails the test here.
   */
  private fun programProcess() = getAllJavaProcesses(null).single { it.pid.toLong() == program.pid() }

  @Test
  fun `opened snapshots are listed newest first and the close icon removes one`() {
    val project = Project("test-${System.nanoTime()}")
    val older = Files.createTempFile("older", ".jfr").toFile()
    val newer = Files.createTempFile("newer", ".jfr").toFile()
    // newer is added first, then older, then newer again; the expected rows show it once and on
    // top, so the history must drop the repeat and list the latest add first.
    ProfileHistoryConfiguration.getInstance(project).apply {
      add(newer)
      add(older)
      add(newer)
    }
    val toolWindow = onEdt { showProfilerToolWindow(project) }
    val tree = onEdt { toolWindow.component.findAll<WelcomeScreenPanel.MySnapshotTree>().single() }
    assertEquals(listOf(newer, older), onEdt { tree.rows().map { (it as ProfilerDumpDescriptor).file } })

    // The close icon is found by probing: the pointer moves across row 0 one pixel at a time until
    // the renderer reports a highlighted component, and the press goes to that x.
    onEdt {
      val row = tree.getRowBounds(0)
      val y = row.y + row.height / 2
      tree.mouse(MouseEvent.MOUSE_MOVED, row.x + 1, y)
      val renderer = tree.cellRenderer as MouseAwareTreeCellRendererPanel
      val selected = tree.getRowBounds(0)
      val close = (selected.x until selected.x + selected.width).first {
        tree.mouse(MouseEvent.MOUSE_MOVED, it, y)
        renderer.highlightedComponent != null
      }
      tree.mouse(MouseEvent.MOUSE_PRESSED, close, y)
    }
    assertEquals(listOf(older), onEdt { tree.rows().map { (it as ProfilerDumpDescriptor).file } })
    assertEquals(listOf(older), ProfileHistoryConfiguration.getInstance(project).history().map { it.file })
  }

  @Test
  fun `the process list shows a running program and copies its command line`() {
    val (_, toolWindow) = openProfiler()
    val processes = onEdt { toolWindow.component.findAll<WelcomeScreenPanel.MyProcessesTree>().single() }
    val model = processes.model as WelcomeScreenPanel.MyProcessModel
    // A missing CPU entry counts as 0.0, so the wait ends only once the program is listed and its
    // load, driven by the busy loop, exceeds .05.
    waitFor("the program's row with its CPU load") { model.locals.any { it.pid.toLong() == program.pid() } && (model.cpus[program.pid().toInt()] ?: 0.0) > .05 }
    assertEquals(BusyProgram::class.java.name, programProcess().mainClass)
    onEdt {
      val row = processes.tree.rows().indexOfFirst { (it as JavaTargetProcess).pid.toLong() == program.pid() }
      val bounds = processes.tree.getRowBounds(row)
      processes.tree.mouse(MouseEvent.MOUSE_MOVED, bounds.x + 1, bounds.y + 1)
      processes.tree.mouse(MouseEvent.MOUSE_PRESSED, bounds.x + 1, bounds.y + 1, MouseEvent.BUTTON3)
      val menu = Window.getWindows().flatMap { it.findAll<JPopupMenu>() }.single { it.isVisible }
      menu.findAll<JMenuItem>().single { it.text == "Copy Command Line" }.doClick()
      menu.isVisible = false
      // Root handles are turned on and the UI rebuilt, then expected off again, so the tree must
      // reapply its own settings whenever updateUI runs.
      processes.tree.showsRootHandles = true
      processes.tree.updateUI()
      assertFalse(processes.tree.showsRootHandles, "a new tree UI gets the borders again")
    }
    val copied = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor)
    assertEquals(program.info().commandLine().get(), copied)
  }

  @Test
  fun `a recording of the program opens like a snapshot`() {
    val folder = Files.createTempDirectory("snapshots").toFile()
    CaptureMemorySnapshot.snapshotFolder = folder.path
    openProfiler()
    // The recording goes to the first open project.
    val project = ProjectManager.getInstance().openProjects.first()
    val contentManager = ToolWindowManager.getInstance(project).getToolWindow(ProfilerToolWindowFactory.ID)!!.contentManager
    val process = programProcess()
    onEdt { JavaLocalAttachProfilerProvider.profilersFactory(process).single().action.run() }
    // Gives the program two seconds of running before the selected tab's only button is clicked.
    Thread.sleep(2000)
    onEdt { contentManager.selectedContent!!.component.findAll<JButton>().single().doClick() }
    // The wait ends when the selected tab's name starts with the main class, a dash, the pid and a
    // dash.
    waitFor("the recording's tab") { contentManager.selectedContent!!.displayName.startsWith("${process.mainClass}-${process.pid}-") }

    val file = ProfileHistoryConfiguration.getInstance(project).history().first().file
    assertEquals(folder, file.parentFile)
    val root = onEdt { contentManager.selectedContent!!.component.findAll<JTree>().single().model.root } as DefaultMutableTreeNode
    // The tree is walked depth-first for a node naming hotMethod, where BusyProgram spends its
    // time.
    assertTrue(root.depthFirstEnumeration().toList().any { it.toString().startsWith("com.intellij.profiler.BusyProgram.hotMethod (") })
  }

  @Test
  fun `the charts of the program get a point a second until closed`() {
    val (project, toolWindow) = openProfiler()
    onEdt { showCpuAndMemoryCharts(project, programProcess()) }
    val content = onEdt { toolWindow.contentManager.selectedContent!! }
    val charts = onEdt { content.component.findAll<LineChart>() }
    waitFor("points on both charts") { charts.all { it.points.size >= 3 } }
    assertTrue(onEdt { charts[0].points.max() > 10 })

    // The content is removed with dispose set; the point count read right after may grow by at
    // most one in the next 2.5 s, so sampling must stop with it.
    onEdt { toolWindow.contentManager.removeContent(content, true) }
    val points = onEdt { charts[0].points.size }
    Thread.sleep(2500)
    assertTrue(onEdt { charts[0].points.size } <= points + 1)
  }
}
