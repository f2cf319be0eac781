/*
 * Tests the JFR sample builder directly, without parsing a file. Each event is an array laid out
 * by a fixed data structure (state, start time, thread, stack) and fed through setDataStructure
 * and addEvent. The result is read back as the call tree and the per-thread timestamps. The
 * helpers build JMC frames and stacks, and paths flattens a tree into root-to-leaf strings that
 * end in the leaf's count.
 */
package com.intellij.profiler

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ultimate.jfr.JFRDumpParserProgressTracker
import com.intellij.profiler.ultimate.jfr.JFRProfilerData
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCThreadGroup
import org.openjdk.jmc.common.item.ItemCollectionToolkit
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.MCFrame
import org.openjdk.jmc.common.util.MCMethod
import org.openjdk.jmc.common.util.MCStackTrace
import org.openjdk.jmc.common.util.MethodToolkit
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class JFRProfilerDataTest {
  /**
   * Every event uses this one thread, so each built tree has exactly one root, which root() relies
   * on.
   */
  private val thread = object : IMCThread {
    override fun getThreadId() = 1L
    override fun getThreadName() = "main"
    override fun getThreadGroup(): IMCThreadGroup? = null
  }
  private val state = ValueField("state", "State", null, UnitLookup.PLAIN_TEXT)
  private val structure = listOf(state, ValueField(JfrAttributes.START_TIME), ValueField(JfrAttributes.EVENT_THREAD),
                                 ValueField(JfrAttributes.EVENT_STACKTRACE))

  private fun frame(type: String, method: String, frameType: IMCFrame.Type = IMCFrame.Type.JIT_COMPILED) =
    MCFrame(MCMethod(MethodToolkit.typeFromBinaryJLS(type), method, "()V", 0, false), 0, 0, frameType)

  private fun stack(vararg frames: IMCFrame, truncated: Boolean = false) =
    MCStackTrace(frames.toList(), if (truncated) IMCStackTrace.TruncationState.TRUNCATED else IMCStackTrace.TruncationState.NOT_TRUNCATED)

  /**
   * Values follow the order of structure, so state comes first; by default the state is the
   * runnable one the tests count.
   */
  private fun event(stack: IMCStackTrace, ms: Long, state: String = "STATE_RUNNABLE") =
    arrayOf<Any>(state, UnitLookup.EPOCH_MS.quantity(ms), thread, stack)

  private fun build(vararg events: Array<Any>): JFRProfilerData {
    val builder = JFRProfilerData.Builder(null)
    builder.setDataStructure(structure)
    events.forEach(builder::addEvent)
    // An empty item collection is enough because the tree and timestamps checked here come only
    // from addEvent.
    return builder.create(StreamModel(ItemCollectionToolkit.EMPTY), JFRDumpParserProgressTracker(ProgressIndicator())) as JFRProfilerData
  }

  private fun JFRProfilerData.root() = cpuSampling.threads.values.single()

  /**
   * A child a whose only child b has value 2 yields "a/b/(2)"; only the leaf's value is shown.
   */
  private fun DummyCallTreeBuilder.Node<BaseCallStackElement>.paths(): List<String> =
    if (children.isEmpty()) listOf("($value)")
    else children.values.flatMap { child -> child.paths().map { "${child.element}/$it" } }

  @Test
  fun `only runnable samples count, equal stacks merge and timestamps collapse per millisecond`() {
    // Frames are listed innermost first, so Hot.run is called from Main.main, and the expected
    // path puts Main.main first.
    val hot = stack(frame("Hot", "run"), frame("Main", "main"))
    val data = build(event(hot, 1000), event(hot, 1000), event(stack(frame("Cold", "run")), 1001),
                     event(hot, 1002, "STATE_SLEEPING"))
    // The two hot samples at 1000 merge into one path with count 2, and the sleeping sample at
    // 1002 is dropped.
    assertEquals(setOf("Main.main/Hot.run/(2)", "Cold.run/(1)"), data.root().paths().toSet())
    // Both samples at 1000 leave one timestamp, and the sleeping one leaves none.
    assertEquals(setOf(1000L, 1001L), data.cpuEvents.values.single().toSet())
  }

  @Test
  fun `a truncated stack goes under truncated and native frames are cached by symbol`() {
    val unknown = IMCFrame.Type.UNKNOWN
    // Both frames have type UNKNOWN, and the expected paths show them named by the method alone;
    // the truncated flag puts a [truncated] node above them.
    val data = build(event(stack(frame("A", "memcpy", unknown), frame("B", "memcpy", unknown), truncated = true), 1),
                     event(stack(frame("java.lang.String", "new", unknown)), 2))
    assertEquals(setOf("[truncated]/memcpy/memcpy/(1)", "String/(1)"), data.root().paths().toSet())
    val truncated = data.root().children.values.single { it.element.toString() == "[truncated]" }
    // The two memcpy frames come from different classes yet share name and type, so interning
    // hands back one instance for both levels.
    assertSame(truncated.children.keys.single(), truncated.children.values.single().children.keys.single())
  }

  @Test
  fun `the first data structure wins and a structure lacking a field is rejected`() {
    val builder = JFRProfilerData.Builder(null)
    // A null structure is skipped and the reversed one is not taken, so an event laid out in the
    // original order still goes in.
    builder.setDataStructure(null)
    builder.setDataStructure(structure)
    builder.setDataStructure(structure.reversed())
    builder.addEvent(event(stack(frame("Hot", "run")), 1))
    // Without the state field the structure is rejected as soon as it is set, not at the first
    // event.
    assertThrows<IllegalArgumentException> { JFRProfilerData.Builder(null).setDataStructure(structure - state) }
  }
}
