/*
 * The contract between a loaded snapshot and the UI: isEmpty decides whether a tab opens at all.
 */
package com.intellij.profiler.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface ProfilerData {
  val isEmpty: Boolean

  fun doCreateTopLevelComponent(project: Project, parent: Disposable): JComponent
}

/**
 * A frame of a call stack. Equal frames are equal elements, and each is shown by its name.
 */
abstract class BaseCallStackElement {
  abstract val name: String

  /**
   * This is final, so data-class subclasses generate no toString of their own and print the name.
   */
  final override fun toString() = name
}
