/*
 * Task pairs a display name with an enabled flag and a Runnable. AttachStep lists values, and its
 * choice callback returns doFinalStep, so no submenu opens.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import org.jetbrains.annotations.Nls

class Task(@Nls val name: String, val isEnabled: Boolean, val action: Runnable)

/**
 * The attach popup: each task by its name, selectable when enabled; the chosen one runs once the popup has closed.
 */
open class AttachStep(val project: Project, val tasks: List<Task>, @Nls title: String, values: List<Task>)
  : BaseListPopupStep<Task>(title, values) {
  override fun getTextFor(value: Task) = value.name

  override fun isSelectable(value: Task) = value.isEnabled

  override fun onChosen(selectedValue: Task, finalChoice: Boolean): PopupStep<*>? = doFinalStep(selectedValue.action)
}
