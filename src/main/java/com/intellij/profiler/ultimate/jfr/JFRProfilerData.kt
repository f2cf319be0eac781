/*
 * Turns JFR execution samples into CPU profiling data. The Builder is given a field layout once,
 * then reads raw event arrays, keeps only samples in the STATE_RUNNABLE state, and groups them by
 * thread, counting identical stack traces and collecting sample timestamps. create then builds a
 * call tree from each thread's distinct stacks, reporting progress and checking for cancellation
 * per stack. It returns a JFRProfilerData that holds that tree, the per-thread timestamps and the
 * full event model for the dump view.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.jfr.ui.createJFRDumpView
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import com.intellij.profiler.ultimate.model.OtherJavaCall

import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap

import java.util.concurrent.ConcurrentHashMap

import javax.swing.JComponent

import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.ITypedQuantity
import org.openjdk.jmc.common.unit.TimestampUnit
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class JFRProfilerData(
  internal val allEvents: StreamModel,
  internal val cpuSampling: DummyCallTreeBuilder<BaseCallStackElement>,
  internal val cpuEvents: Map<ThreadInfo, Iterable<Long>>,
) : ProfilerData {
  /**
   * True only when the event model has no items and the CPU call tree is also empty; data from
   * either source makes the result non-empty.
   */
  override val isEmpty: Boolean = !allEvents.items.hasItems() && cpuSampling.isEmpty

  override fun doCreateTopLevelComponent(project: Project, parent: Disposable): JComponent {
    return createJFRDumpView(project, parent, allEvents, cpuSampling, cpuEvents)
  }

  internal data class Sample(val state: String, val timestampMs: Long, val thread: IMCThread, val stack: IMCStackTrace) {
    companion object {
      const val STATE_RUNNABLE = "STATE_RUNNABLE"
    }
  }

  //noinspection UnstableApiUsage
  class Builder(project: Project?) {
    /**
     * computeIfAbsent here, together with the synchronized ThreadData.add, keeps each thread's
     * counts consistent if addEvent is called from several threads.
     */
    private val sampling = ConcurrentHashMap<IMCThread, ThreadData>()
    internal val cachingReader = JavaCachingStackElementReader.getOrCreate(project)
    /**
     * Parsed native frames keyed by symbol, so each symbol is parsed once per Builder.
     */
    private val nativeCallsCache = HashMap<String, BaseCallStackElement>()
    private var sampleFactory: SampleFactory<Array<Any>>? = null

    /**
     * Converts frames to call-stack elements, reverses them into root-first order and adds them to
     * the tree with the stack's sample count as weight. For example, frames [c, b, a] become [a,
     * b, c], and a truncated stack becomes [[truncated], a, b, c].
     */
    private fun addStack(tree: DummyCallTreeBuilder<BaseCallStackElement>, thread: ThreadInfo, stack: IMCStackTrace, value: Long) {
      val frames = stack.frames.map { frame ->
        if (frame.type == IMCFrame.Type.UNKNOWN) {
          // For a constructor frame named "new", the type name is used as the symbol instead of
          // the method name.
          val symbol = frame.method.let { method ->
            if (method.methodName == "new") method.type.typeName else method.methodName
          }
          // The raw type from the first frame with a given symbol is reused for every later frame
          // with that symbol.
          nativeCallsCache.computeIfAbsent(symbol) { cachingReader.parseNativeCall(symbol, frame.rawType) }
        } else {
          cachingReader.internJFRMethodCall(frame)
        }
      }.asReversed().let {
        if (stack.truncationState == IMCStackTrace.TruncationState.TRUNCATED) {
          listOf(cachingReader.intern(OtherJavaCall("[truncated]")),) + it
        }
        else {
          it
        }
      }
      tree.addStack(thread, frames, value)
    }

    /**
     * Only the first non-null layout is used; later calls leave the existing factory unchanged.
     */
    fun setDataStructure(dataStructure: List<ValueField>?) {
      if (dataStructure == null) return
      if (sampleFactory != null) return // already initialized
      sampleFactory = SampleFactory.create(dataStructure)
    }

    /**
     * Requires a prior setDataStructure call with a non-null layout, otherwise the !! throws.
     * Samples in any state other than STATE_RUNNABLE are dropped.
     */
    fun addEvent(event: Array<Any>) {
      val data = sampleFactory!!.get(event)
      if (data.state != Sample.STATE_RUNNABLE) return
      sampling.computeIfAbsent(data.thread) { ThreadData() }.add(data)
    }

    fun create(model: StreamModel, progressTracker: JFRDumpParserProgressTracker): ProfilerData {
      val tree = DummyCallTreeBuilder<BaseCallStackElement>()
      val cpuEvents = HashMap<ThreadInfo, Iterable<Long>>()

      // The progress total is the number of distinct stacks across all threads, which matches the
      // stackAdded calls below, not the number of samples.
      progressTracker.switchToModelBuilding(sampling.values.sumOf { it.stacks.size.toLong() })
      sampling.forEach { (thread, threadSampling) ->
        threadSampling.samples.trim()
        val threadInfo = createThread(thread)
        cpuEvents[threadInfo] = threadSampling.samples
        // value is how many runnable samples had exactly this stack.
        threadSampling.stacks.forEach { (stack: IMCStackTrace, value: Long) ->
          progressTracker.checkCanceled()
          addStack(tree, threadInfo, stack, value)
          progressTracker.stackAdded()
        }
      }

      return JFRProfilerData(
        model,
        tree,
        cpuEvents,
      )
    }

    private fun createThread(thread: IMCThread): ThreadInfo {
      // A missing thread id becomes an empty id, and a missing name becomes "Unknown Thread".
      return JVMThread(thread.threadId?.toString() ?: "", thread.threadName ?: "Unknown Thread")
    }

  }

  /**
   * Per-thread accumulator: stacks counts samples per identical trace, and samples holds distinct
   * millisecond timestamps. Two samples in the same millisecond therefore add 2 to the stack
   * counts but only one timestamp.
   */
  internal data class ThreadData(val stacks: Object2LongOpenHashMap<IMCStackTrace> = Object2LongOpenHashMap(),
                                 val samples: LongOpenHashSet = LongOpenHashSet()) {
    @Synchronized
    fun add(data: Sample) {
      // addTo starts from the map's default of 0, so the first sample of a stack stores 1.
      stacks.addTo(data.stack, 1)
      samples.add(data.timestampMs)
    }
  }

  /**
   * Maps one event source into a Sample; one factory reads JMC items through accessors, the other
   * reads positional arrays by index.
   */
  internal abstract class SampleFactory<Source> {
    abstract fun get(source: Source): Sample

    companion object {
      fun create(item: IItem): SampleFactory<IItem> = IItemFactory.create(item)
      fun create(dataStructure: List<ValueField>): SampleFactory<Array<Any>> = ArrayFactory.create(dataStructure)
    }
  }

  private class IItemFactory private constructor(
    val thread: IMemberAccessor<IMCThread, IItem>,
    val stackTrace: IMemberAccessor<IMCStackTrace, IItem>,
    val threadState: IMemberAccessor<String, IItem>,
    val timestamp: IMemberAccessor<ITypedQuantity<TimestampUnit>, IItem>) : SampleFactory<IItem>() {
    /**
     * The timestamp is converted to epoch milliseconds, clamped to the Long range.
     */
    override fun get(source: IItem) = Sample(threadState.getMember(source),
                                             timestamp.getMember(source).clampedLongValueIn(UnitLookup.EPOCH_MS),
                                             thread.getMember(source),
                                             stackTrace.getMember(source))
    companion object {
      @Suppress("UNCHECKED_CAST")
      fun create(event: IItem): IItemFactory {
        val thread = JfrAttributes.EVENT_THREAD.getAccessor(event.type) as? IMemberAccessor<IMCThread, IItem>
        val stackTrace = JfrAttributes.EVENT_STACKTRACE.getAccessor(event.type) as? IMemberAccessor<IMCStackTrace, IItem>
        // The thread state is found by the accessor identifier "state", since no JfrAttributes
        // constant is used for it.
        val stateAccessorKey = event.type.accessorKeys.keys.firstOrNull { it.identifier == "state" }
        val threadState = event.type.getAccessor(stateAccessorKey) as? IMemberAccessor<String, IItem>
        // Prefers the start time and falls back to the end time when the type has no start-time
        // accessor.
        val timestamp = (JfrAttributes.START_TIME.getAccessor(event.type) ?: JfrAttributes.END_TIME.getAccessor(event.type)
        ) as? IMemberAccessor<ITypedQuantity<TimestampUnit>, IItem>
        // Any missing accessor makes the event type unusable, so this fails at once and lists what
        // was found.
        if (thread == null || stackTrace == null || threadState == null || timestamp == null) {
          throw IllegalArgumentException("Can't build DataAccessor: $thread, $stackTrace, $stateAccessorKey, $threadState, $timestamp")
        }
        return IItemFactory(thread, stackTrace, threadState, timestamp)
      }
    }

  }

  /**
   * Field positions are resolved once from the layout so that each get call is just indexed reads.
   */
  private class ArrayFactory private constructor(private val stateIdx: Int,
                                                 private val timeIdx: Int,
                                                 private val threadIdx: Int,
                                                 private val stackIdx: Int) : SampleFactory<Array<Any>>() {
    /**
     * A field value of the wrong type fails here with a ClassCastException.
     */
    override fun get(source: Array<Any>): Sample = Sample((source[stateIdx] as String),
                                                          (source[timeIdx] as ITypedQuantity<*>).clampedLongValueIn(UnitLookup.EPOCH_MS),
                                                          (source[threadIdx] as IMCThread),
                                                          (source[stackIdx] as IMCStackTrace)
    )

    companion object {
      fun create(dataStructure: List<ValueField>): ArrayFactory {
        val stateIdx = dataStructure.indexOfFirst { it.identifier == "state" }
        // Start time wins if present; for example, a layout with no start time and END_TIME at
        // index 1 gives timeIdx = 1.
        val timeIdx = dataStructure.indexOfFirst { it.matches(JfrAttributes.START_TIME) }
          .takeIf { it != -1 } ?: dataStructure.indexOfFirst { it.matches(JfrAttributes.END_TIME) }
        val threadIdx = dataStructure.indexOfFirst { it.matches(JfrAttributes.EVENT_THREAD) }
        val stackIdx = dataStructure.indexOfFirst { it.matches(JfrAttributes.EVENT_STACKTRACE) }
        // -1 means the field is absent from the layout, and every one of the four fields is
        // required.
        if (stateIdx == -1 || timeIdx == -1 || threadIdx == -1 || stackIdx == -1) {
          throw IllegalArgumentException("Can't build DataStructureReader: stateIdx=$stateIdx, " +
                                         "timeIdx=$timeIdx, threadIdx=$threadIdx, stackIdx=$stackIdx")
        }
        return ArrayFactory(stateIdx, timeIdx, threadIdx, stackIdx)
      }
    }


  }

}
