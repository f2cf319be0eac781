// Stand-in for the IDE platform: background tasks and their progress.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

open class ProgressIndicator {
  @Volatile var text: String? = null
  @Volatile var fraction = 0.0
  @Volatile var isIndeterminate = true
  @Volatile var isCanceled = false

  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

class ProcessCanceledException : CancellationException()

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  open fun onSuccess() {}

  open fun onThrowable(error: Throwable) {}

  abstract class Backgroundable(project: Project?, title: String) : Task(project, title)
}

class ProgressManager {
  /**
   * Every task runs in the background with an indicator nobody sees here; the IDE shows progress
   * and runs modal tasks modally.
   */
  fun run(task: Task) {
    val application = ApplicationManager.getApplication()
    application.executeOnPooledThread {
      val error = runCatching { task.run(ProgressIndicator()) }.exceptionOrNull()
      application.invokeLater { if (error == null) task.onSuccess() else if (error !is ProcessCanceledException) task.onThrowable(error) }
    }
  }

  companion object {
    private val instance = ProgressManager()

    fun getInstance() = instance
  }
}
