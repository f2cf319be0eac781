/*
 * Test helpers: onEdt and waitFor run and poll code on the Swing event thread, openProfiler and
 * findAll reach into the shown tool window, and BusyProgram is a separate JVM that keeps a CPU
 * busy.
 */
package com.intellij.profiler

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.SwingUtilities
import showProfilerToolWindow

/**
 * runCatching carries any exception out of the EDT so getOrThrow rethrows it on the caller; called
 * on the EDT itself, invokeAndWait throws an Error instead.
 */
fun <T> onEdt(block: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

fun waitFor(what: String, seconds: Int = 30, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000
  // The condition is read on the EDT every 100 ms, and the deadline is checked only between polls.
  while (!onEdt(condition)) {
    check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
    Thread.sleep(100)
  }
}

/** A new project with its Profiler tool window shown, as the example host does. */
fun openProfiler(): Pair<Project, ToolWindow> {
  val project = Project("test-${System.nanoTime()}")
  return project to onEdt { showProfilerToolWindow(project) }
}

fun Component.allComponents(): List<Component> =
  listOf(this) + ((this as? Container)?.components?.flatMap { it.allComponents() } ?: emptyList())

inline fun <reified T> Component.findAll(): List<T> = allComponents().filterIsInstance<T>()

/** A busy Java program, started on the test classpath. */
fun startBusyProgram(): Process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp",
                                                 System.getProperty("java.class.path"), BusyProgram::class.java.name).start()

object BusyProgram {
  @JvmStatic
  fun main(args: Array<String>) {
    while (true) hotMethod()
  }

  @JvmStatic
  fun hotMethod(): Double = (1..100_000).sumOf { Math.sqrt(it.toDouble()) }
}
