// Stand-in for the IDE platform: a project with its services, the open projects, and actions for any indexing state.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction

open class Project(val name: String) {
  private val services = HashMap<Class<*>, Any>()

  init {
    // Every project made joins openProjects for good here; the IDE drops closed ones.
    ProjectManager.getInstance().openProjects += this
  }

  fun <T : Any> getService(cls: Class<T>): T = synchronized(services) {
    cls.cast(services.getOrPut(cls) {
      cls.declaredConstructors.first().let { if (it.parameterCount == 1) it.newInstance(this) else it.newInstance() }
    })
  }
}

class ProjectManager {
  var openProjects = arrayOf<Project>()

  companion object {
    private val instance = ProjectManager()

    fun getInstance() = instance
  }
}

abstract class DumbAwareAction(text: String?) : AnAction(text)
