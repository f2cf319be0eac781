// Stand-in for the IDE platform: tool windows, their manager and factory.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import javax.swing.JComponent
import javax.swing.JTabbedPane

class ToolWindow(val id: String, project: Project) {
  private val tabs = JTabbedPane().apply { putClientProperty(Project::class.java, project) }
  val component: JComponent get() = tabs
  val contentManager = ContentManager(tabs)
  val disposable = Disposable {}

  fun addContentManagerListener(listener: ContentManagerListener) = contentManager.addContentManagerListener(listener)
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindowManager(private val project: Project) {
  private val toolWindows = HashMap<String, ToolWindow>()

  /**
   * A second registration under one id replaces the first here; the IDE rejects it.
   */
  fun registerToolWindow(id: String) = ToolWindow(id, project).also { toolWindows[id] = it }

  fun getToolWindow(id: String) = toolWindows[id]

  companion object {
    fun getInstance(project: Project) = project.getService(ToolWindowManager::class.java)
  }
}
