/*
 * Adds sampled stacks into a prefix tree for each thread, where a node's value sums every stack
 * passing through it. Threads and children keep the order they were first seen.
 */
package com.intellij.profiler

import com.intellij.profiler.model.ThreadInfo

/**
 * A call tree per thread: every stack adds its value along its path, equal frames merging.
 */
class DummyCallTreeBuilder<T> {
  class Node<T>(val element: T?) {
    var value = 0L
    val children = LinkedHashMap<T, Node<T>>()
  }

  val threads = LinkedHashMap<ThreadInfo, Node<T>>()

  val isEmpty: Boolean get() = threads.isEmpty()

  /** [stack] starts at the root frame. */
  fun addStack(thread: ThreadInfo, stack: List<T>, value: Long) {
    // The thread's root node also accumulates, so its value is the thread total. Adding [a, b]
    // with 2 and then [a] with 1 gives root 3, a 3 and b 2.
    var node = threads.getOrPut(thread) { Node(null) }
    node.value += value
    for (frame in stack) {
      node = node.children.getOrPut(frame) { Node(frame) }
      node.value += value
    }
  }
}
