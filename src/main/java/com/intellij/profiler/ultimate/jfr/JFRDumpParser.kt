/*
 * Loads a JFR file with the JMC loader while drawing off every execution sample into a
 * JFRProfilerData builder. A parser extension wraps the sink factory. For the execution sample
 * type it hands the field layout to the builder, then sends each event to both the builder and the
 * normal sink. Samples therefore still appear in the loaded item collection. The builder then
 * turns the samples and that collection into the result, reporting progress through the tracker.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.profilerMessage
import java.io.File
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.flightrecorder.JfrLoaderToolkit
import org.openjdk.jmc.flightrecorder.jdk.JdkTypeIDs
import org.openjdk.jmc.flightrecorder.parser.IEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension
import org.openjdk.jmc.flightrecorder.parser.ParserExtensionRegistry
import org.openjdk.jmc.flightrecorder.parser.ValueField

val IMCFrame.rawType: String get() = type.name

class JFRDumpParserProgressTracker(private val indicator: ProgressIndicator) {
  private var total = 0L
  private var added = 0L

  init {
    indicator.text = profilerMessage("jfr.progress.parsing")
  }

  /**
   * Called once parsing ends, this makes the bar determinate with total as its denominator: with
   * total 200, fifty stackAdded calls show 0.25.
   */
  fun switchToModelBuilding(total: Long) {
    this.total = total
    indicator.text = profilerMessage("jfr.progress.building")
    indicator.isIndeterminate = false
    indicator.fraction = 0.0
  }

  fun stackAdded() {
    added++
    indicator.fraction = added.toDouble() / total
  }

  fun checkCanceled() = indicator.checkCanceled()
}

/**
 * Loads a JFR file. Our extension comes after the registered ones, so the jdk.ExecutionSample structure it sees names its
 * thread eventThread.
 */
fun parseJFRDump(project: Project?, file: File, tracker: JFRDumpParserProgressTracker): ProfilerData {
  val builder = JFRProfilerData.Builder(project)
  val samples = object : IParserExtension {
    // Delegation forwards every factory method unchanged except create.
    override fun getEventSinkFactory(subFactory: IEventSinkFactory) = object : IEventSinkFactory by subFactory {
      override fun create(identifier: String, label: String?, category: Array<String>?, description: String?,
                          dataStructure: List<ValueField>): IEventSink {
        val sink = subFactory.create(identifier, label, category, description, dataStructure)
        if (identifier != JdkTypeIDs.EXECUTION_SAMPLE) return sink
        // The layout is captured in create, before any event of this type reaches the builder.
        builder.setDataStructure(dataStructure)
        return IEventSink { values ->
          builder.addEvent(values)
          sink.addEvent(values)
        }
      }
    }
  }
  val items = JfrLoaderToolkit.loadEvents(listOf(file), ParserExtensionRegistry.getParserExtensions() + samples)
  return builder.create(StreamModel(items), tracker)
}
