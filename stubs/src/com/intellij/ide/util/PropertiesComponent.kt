// Stand-in for the IDE platform: values kept with java.util.prefs, apart for each project.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import java.util.prefs.Preferences

class PropertiesComponent private constructor(private val node: Preferences) {
  fun getValue(name: String): String? = node.get(name, null)

  fun setValue(name: String, value: String?) {
    if (value == null) node.remove(name) else node.put(name, value)
    node.flush()
  }

  fun getList(name: String): List<String>? = getValue(name)?.split('\n')?.filter { it.isNotEmpty() }

  fun setList(name: String, values: Collection<String>?) = setValue(name, values?.joinToString("\n"))

  companion object {
    private val root = Preferences.userRoot().node("com/intellij/ide/util/PropertiesComponent")
    private val instance = PropertiesComponent(root)

    fun getInstance() = instance

    // Projects with the same name share values here; the IDE keeps them apart for each project.
    fun getInstance(project: Project) = PropertiesComponent(root.node(project.name))
  }
}
