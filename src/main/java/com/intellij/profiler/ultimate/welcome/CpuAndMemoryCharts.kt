/*
 * Live CPU and heap monitoring of an attached JVM. showCpuAndMemoryCharts connects over JMX and
 * opens a tab with two LineCharts. It then starts a poll on a pooled thread that reschedules
 * itself, reads the remote beans and posts the values to the UI thread. The tab owns the
 * connection and the Alarm, so closing it stops polling and disconnects.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.ProfilerToolWindowFactory
import com.intellij.profiler.ultimate.connectToJvm
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.content.ContentFactory
import com.intellij.util.Alarm
import java.awt.Color
import java.awt.Graphics
import java.awt.GridLayout
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import javax.swing.JComponent
import javax.swing.JPanel
import com.sun.management.OperatingSystemMXBean

/**
 * A content with the process's CPU load and used heap, polled every second while the content is open.
 */
fun showCpuAndMemoryCharts(project: Project, process: JavaTargetProcess) {
  val connector = try {
    connectToJvm(process.pid)
  }
  catch (e: Exception) {
    Messages.showErrorDialog(project, e.message ?: e.toString(), profilerMessage("profiler.attach.error", process.mainClass, process.pid))
    return
  }
  // The com.sun variant of the bean is the one that exposes processCpuLoad.
  val os = ManagementFactory.newPlatformMXBeanProxy(connector.mBeanServerConnection, ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME,
                                                    OperatingSystemMXBean::class.java)
  val memory = ManagementFactory.newPlatformMXBeanProxy(connector.mBeanServerConnection, ManagementFactory.MEMORY_MXBEAN_NAME,
                                                        MemoryMXBean::class.java)
  val cpu = LineChart(profilerMessage("charts.cpu"))
  val heap = LineChart(profilerMessage("charts.heap"))
  val content = ContentFactory.getInstance().createContent(JPanel(GridLayout(2, 1)).apply {
    add(cpu)
    add(heap)
  }, profilerMessage("charts.title", process.mainClass, process.pid), false)
  ProfilerToolWindowFactory.showContent(project, content)
  Disposer.register(content) { connector.close() }
  // Bound to the content, so pending requests are cancelled when the tab is disposed.
  val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, content)
  alarm.addRequest(object : Runnable {
    override fun run() {
      // A negative reading becomes 0, and a load of 0.25 becomes 25.
      val load = os.processCpuLoad.coerceAtLeast(0.0) * 100
      // Bytes to MiB: 268435456 used bytes give 256.0.
      val used = memory.heapMemoryUsage.used / (1024.0 * 1024.0)
      // The charts change only on the UI thread; the remote calls above stay off it.
      ApplicationManager.getApplication().invokeLater {
        cpu.add(load)
        heap.add(used)
      }
      alarm.addRequest(this, 1000)
    }
  }, 0)
}

/**
 * A line over the last minute's points, with the current value.
 */
internal class LineChart(private val title: String) : JComponent() {
  internal val points = ArrayDeque<Double>()

  fun add(value: Double) {
    points.addLast(value)
    // Capped at 60 points, which is one minute at the one-second poll.
    if (points.size > 60) points.removeFirst()
    repaint()
  }

  override fun paintComponent(g: Graphics) {
    g.color = Color.WHITE
    g.fillRect(0, 0, width, height)
    g.color = Color.DARK_GRAY
    // The title is a format pattern, filled with the latest value or with 0.0 before the first
    // point.
    g.drawString(String.format(title, points.lastOrNull() ?: 0.0), 8, 16)
    // At least 1.0, so the scale never divides by zero and tiny values are not stretched to full
    // height.
    val max = (points.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
    val top = 24
    g.color = Color(0x2470B3)
    // Sixty points make 59 segments across the width: width 590 puts point i at x equal to 10
    // times i. A value equal to max maps to y = top, and zero maps to the bottom row.
    points.zipWithNext().forEachIndexed { i, (from, to) ->
      g.drawLine(width * i / 59, height - 1 - ((height - top - 1) * from / max).toInt(),
                 width * (i + 1) / 59, height - 1 - ((height - top - 1) * to / max).toInt())
    }
  }
}
