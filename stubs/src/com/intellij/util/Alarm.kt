// Stand-in for the IDE platform: requests run on a pool thread after a delay.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Alarm(threadToUse: ThreadToUse, parent: Disposable) : Disposable {
  enum class ThreadToUse { POOLED_THREAD }

  private class Request {
    var running = false
  }

  /** The queued requests and the one running, until it returns. */
  private val requests = ArrayList<Request>()
  private var disposed = false

  init {
    Disposer.register(parent, this)
  }

  val activeRequestCount: Int get() = synchronized(requests) { requests.size }

  fun addRequest(runnable: Runnable, delayMillis: Int) {
    val request = Request()
    synchronized(requests) { if (disposed) return else requests += request }
    scheduler.schedule({
      synchronized(requests) { if (request in requests) request.running = true else return@schedule }
      try {
        runnable.run()
      }
      catch (e: Throwable) {
        Logger.getInstance(Alarm::class.java).error(e)
      }
      finally {
        synchronized(requests) { requests -= request }
      }
    }, delayMillis.toLong(), TimeUnit.MILLISECONDS)
  }

  /**
   * Returns whether any queued request was dropped, where the platform returns the number
   * cancelled.
   */
  fun cancelAllRequests() = synchronized(requests) { requests.removeIf { !it.running } }

  override fun dispose() {
    synchronized(requests) { disposed = true }
    cancelAllRequests()
  }

  private companion object {
    val scheduler = Executors.newScheduledThreadPool(2) { Thread(it, "Alarm pool").apply { isDaemon = true } }
  }
}
