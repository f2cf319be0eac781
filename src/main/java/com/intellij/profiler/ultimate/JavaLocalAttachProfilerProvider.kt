/*
 * Runs a Java Flight Recorder session in a local JVM through its FlightRecorderMXBean over JMX.
 * startRecording connects and starts a recording with the predefined profile configuration. It
 * then opens a tab with a stop button. Stopping writes the recording to a timestamped file,
 * removes the tab and imports the file. Disposing the tab closes the recording and the connection.
 */
package com.intellij.profiler.ultimate

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.ultimate.welcome.Task
import com.intellij.profiler.ultimate.welcome.actions.CaptureMemorySnapshot
import com.intellij.ui.content.ContentFactory
import com.sun.tools.attach.VirtualMachine
import java.io.File
import java.lang.management.ManagementFactory
import java.text.SimpleDateFormat
import java.util.Date
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import jdk.management.jfr.FlightRecorderMXBean

/**
 * Connects over JMX to a local JVM, starting its local management agent.
 */
fun connectToJvm(pid: Int): JMXConnector {
  // The attach handle serves only to start the agent and obtain its JMX address; detach runs
  // whether or not connecting succeeds.
  val vm = VirtualMachine.attach(pid.toString())
  try {
    return JMXConnectorFactory.connect(JMXServiceURL(vm.startLocalManagementAgent()))
  }
  finally {
    vm.detach()
  }
}

object JavaLocalAttachProfilerProvider {
  fun profilersFactory(process: JavaTargetProcess): List<Task> =
    listOf(Task(profilerMessage("profiler.jfr"), true, Runnable { startRecording(process) }))

  /**
   * Starts a JFR recording with the "profile" settings in a tab whose button stops it and opens the result.
   */
  private fun startRecording(process: JavaTargetProcess) {
    val project = ProjectManager.getInstance().openProjects.first()
    // Keeps the text after the last slash, so a main class reported as /opt/app.jar yields
    // app.jar.
    val program = process.mainClass.substringAfterLast('/')
    val connector: JMXConnector
    val recorder: FlightRecorderMXBean
    val recording: Long
    try {
      connector = connectToJvm(process.pid)
      recorder = ManagementFactory.newPlatformMXBeanProxy(connector.mBeanServerConnection, FlightRecorderMXBean.MXBEAN_NAME,
                                                          FlightRecorderMXBean::class.java)
      // The returned id names this recording in every later call to the bean.
      recording = recorder.newRecording()
      recorder.setPredefinedConfiguration(recording, "profile")
      recorder.startRecording(recording)
    }
    catch (e: Exception) {
      Messages.showErrorDialog(project, e.message ?: e.toString(), profilerMessage("profiler.attach.error", program, process.pid))
      return
    }
    val panel = JPanel()
    val content = ContentFactory.getInstance().createContent(panel, profilerMessage("profiler.recording", program, process.pid), false)
    Disposer.register(content) {
      // Closing may fail once the recording or the connection is gone, so that failure is
      // swallowed and the connector still closes.
      runCatching { recorder.closeRecording(recording) }
      connector.close()
    }
    val stop = JButton(profilerMessage("profiler.stop"))
    panel.add(JLabel(profilerMessage("profiler.recording", program, process.pid)))
    panel.add(stop)
    val contentManager = ProfilerToolWindowFactory.showContent(project, content)
    stop.addActionListener {
      // copyTo runs in the target JVM, so it gets an absolute path. It must come before
      // removeContent, whose disposal closes the recording.
      recorder.stopRecording(recording)
      val folder = CaptureMemorySnapshot.snapshotFolder ?: System.getProperty("java.io.tmpdir")
      val file = File(folder, "$program-${process.pid}-${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}.jfr")
      recorder.copyTo(recording, file.absolutePath)
      contentManager.removeContent(content, true)
      ImportProfilerResultAction.importProfilerDump(project, file)
    }
  }
}
