/*
 * Builds the snapshot component: a Swing tree that mirrors the sampled call tree, beside a table
 * of event counts per type. Node labels carry each node's value, and thread labels also count the
 * thread's CPU events. Every level is sorted by descending value.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import javax.swing.JComponent
import javax.swing.table.DefaultTableModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * The call tree (each thread, then its frames, heaviest first, with sample counts) beside the recording's event types.
 */
fun createJFRDumpView(project: Project, parent: Disposable, allEvents: StreamModel,
                      cpuSampling: DummyCallTreeBuilder<BaseCallStackElement>,
                      cpuEvents: Map<ThreadInfo, Iterable<Long>>): JComponent {
  fun treeNode(text: String, node: DummyCallTreeBuilder.Node<BaseCallStackElement>): DefaultMutableTreeNode =
    DefaultMutableTreeNode(text).apply {
      // The recursion copies the whole subtree eagerly. A child Main.main with value 5 is labelled
      // "Main.main (5)", using the element's name through toString.
      node.children.values.sortedByDescending { it.value }.forEach { add(treeNode("${it.element} (${it.value})", it)) }
    }

  val root = DefaultMutableTreeNode()
  // Threads are ordered by their root value, which is their total; a thread without CPU events
  // shows 0.
  cpuSampling.threads.entries.sortedByDescending { it.value.value }.forEach { (thread, node) ->
    root.add(treeNode(profilerMessage("jfr.view.thread", thread.name, node.value, cpuEvents[thread]?.count() ?: 0), node))
  }
  val tree = Tree(DefaultTreeModel(root)).apply {
    isRootVisible = false
    showsRootHandles = true
  }

  val counts = LinkedHashMap<String, Long>()
  // A type can occur in several iterables of the collection, so counts are summed per identifier.
  allEvents.items.forEach { counts.merge(it.type.identifier, it.itemCount, Long::plus) }
  val events = DefaultTableModel(arrayOf(profilerMessage("jfr.view.event.type"), profilerMessage("jfr.view.event.count")), 0)
  counts.entries.sortedByDescending { it.value }.forEach { events.addRow(arrayOf<Any>(it.key, it.value)) }

  // The tree gets 70% of the split.
  return OnePixelSplitter(.7f).apply {
    firstComponent = ScrollPaneFactory.createScrollPane(tree)
    secondComponent = ScrollPaneFactory.createScrollPane(JBTable(events))
  }
}
