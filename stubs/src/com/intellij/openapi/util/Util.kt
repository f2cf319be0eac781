// Stand-in for the IDE platform: Disposer and the i18n annotations.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) = synchronized(children) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  fun dispose(disposable: Disposable) {
    // Children already disposed are disposed again with their parent here, unlike the IDE.
    synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

interface NlsContexts {
  @Target(AnnotationTarget.TYPE) annotation class ColumnName
}

annotation class NlsSafe
