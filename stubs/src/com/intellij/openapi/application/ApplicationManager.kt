// Stand-in for the IDE platform: the application, with the event dispatch thread and a thread pool.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application {
  private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}
