/*
 * Lists attachable JVMs and describes each one by pid, main class, command line and JVM arguments.
 * Processes that have exited since listing are skipped.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.sun.tools.attach.VirtualMachine
import java.io.File
import java.util.Optional

/**
 * A running JVM. [jvmArgs] are the arguments before the main class, or null when there are none.
 */
class JavaTargetProcess(val pid: Int, val mainClass: String, val processInfo: ProcessInfo, val commandLine: String,
                        val jvmArgs: String?)

/**
 * The JVMs that the attach API lists.
 */
fun getAllJavaProcesses(indicator: ProgressIndicator?): List<JavaTargetProcess> = VirtualMachine.list().mapNotNull { descriptor ->
  indicator?.checkCanceled()
  val pid = descriptor.id().toInt()
  val info = ProcessHandle.of(pid.toLong()).orElse(null)?.info() ?: return@mapNotNull null
  val executable = info.command().orElse("")
  val args = info.arguments().orElse(emptyArray())
  val commandLine = info.commandLine().orElse(executable)
  val mainClass = descriptor.displayName().substringBefore(' ')
  /**
   * This is -1 when the main class is not among the arguments; coerceAtLeast turns that into an
   * empty prefix, so jvmArgs is null.
   */
  val mainIndex = args.indexOf(mainClass)
  /**
   * There is no canonical path when the executable is unknown.
   */
  val processInfo = ProcessInfo(pid, File(executable).name, args.joinToString(" "),
                                Optional.of(executable).filter { it.isNotEmpty() }.map { File(it).canonicalPath })
  /**
   * With the arguments -Xmx1g -cp app.jar Main x and main class Main, jvmArgs is "-Xmx1g -cp
   * app.jar".
   */
  JavaTargetProcess(pid, mainClass, processInfo, commandLine,
                    args.take(mainIndex.coerceAtLeast(0)).joinToString(" ").takeIf { it.isNotEmpty() })
}
