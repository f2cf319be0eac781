/*
 * Creates the Profiler tool window with a permanent welcome tab, and gives other code one entry
 * point for adding and selecting tabs in it.
 */
package com.intellij.profiler.ultimate

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.profiler.ultimate.welcome.WelcomeScreenPanel
import com.intellij.ui.content.ContentFactory

class ProfilerToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val content = ContentFactory.getInstance().createContent(WelcomeScreenPanel(toolWindow, project),
                                                             profilerMessage("ui.profiler.welcome.screen.title"), false)
    // The welcome tab cannot be closed, so it stays as the window's first content.
    content.isCloseable = false
    toolWindow.contentManager.addContent(content)
    toolWindow.contentManager.setSelectedContent(content)
  }

  companion object {
    const val ID = "Profiler"

    /** Adds the content to the project's Profiler tool window and selects it. */
    fun showContent(project: Project, content: Content) =
      ToolWindowManager.getInstance(project).getToolWindow(ID)!!.contentManager.apply {
        addContent(content)
        setSelectedContent(content)
      }
  }
}
