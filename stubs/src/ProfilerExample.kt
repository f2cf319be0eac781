// Example host: does the IDE's part and no more. It makes a project and its Profiler tool window, has the plug-in's
// factory fill it, and shows it in a frame.
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.ultimate.ProfilerToolWindowFactory
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** Shows the project's Profiler tool window in a frame, then creates its content. Call on the EDT. */
fun showProfilerToolWindow(project: Project): ToolWindow {
  val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(ProfilerToolWindowFactory.ID)
  JFrame("${project.name} - ${toolWindow.id}").apply {
    contentPane.add(toolWindow.component)
    setSize(1000, 600)
    isVisible = true
    addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = Disposer.dispose(toolWindow.disposable)
    })
  }
  // Content is created at once here, after the frame shows; the IDE creates it when the tool
  // window is first opened.
  ProfilerToolWindowFactory().createToolWindowContent(project, toolWindow)
  return toolWindow
}

fun main() = SwingUtilities.invokeLater {
  val frame = SwingUtilities.getWindowAncestor(showProfilerToolWindow(Project("example")).component) as JFrame
  frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
  frame.addWindowListener(object : WindowAdapter() {
    override fun windowClosed(e: WindowEvent) = exitProcess(0)
  })
}
