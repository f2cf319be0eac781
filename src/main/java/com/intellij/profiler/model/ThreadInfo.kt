/*
 * Threads print as their name; JVMThread equality uses both id and name.
 */
package com.intellij.profiler.model

abstract class ThreadInfo {
  abstract val name: String

  final override fun toString() = name
}

data class JVMThread(val id: String, override val name: String) : ThreadInfo()
