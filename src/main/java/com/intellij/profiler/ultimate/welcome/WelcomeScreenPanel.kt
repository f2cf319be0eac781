/*
 * Builds a profiler welcome tool-window panel split into two halves: a tree-table of local Java
 * processes with PID and CPU-load columns, and a list of profiler snapshots taken from
 * ProfileHistoryConfiguration. While the panel is the selected, shown content, a pooled-thread
 * Alarm re-polls the process list every UPDATE_TIME milliseconds and hands the result to the EDT.
 * On the EDT, MyProcessModel diffs the new list by pid and fires tree events. A shared hover
 * listener selects the row under the pointer and sets its tooltip and hand cursor. OnClick and the
 * context-menu actions then read that selection to attach a profiler, open a snapshot or remove
 * one.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.execution.impl.EditConfigurationsDialog
import com.intellij.execution.process.ProcessInfo
import com.intellij.icons.AllIcons
import com.intellij.ide.actions.RevealFileAction
import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderUI
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.ToolWindow
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.ui.treetable.DefaultTreeTableCellRenderer
import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.profiler.ultimate.JavaLocalAttachProfilerProvider
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.getAllJavaProcesses
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.welcome.actions.CaptureMemorySnapshot
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.ComponentUtil
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.hover.HoverListener
import com.intellij.ui.render.RenderingUtil
import com.intellij.ui.table.JBTable
import com.intellij.ui.tree.BaseTreeModel
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.Alarm
import com.intellij.util.text.DateFormatUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.util.ui.tree.TreeUtil
import org.jetbrains.annotations.Nls
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Point
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.util.function.Supplier
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPopupMenu
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import javax.swing.plaf.FontUIResource
import javax.swing.plaf.LabelUI
import javax.swing.plaf.TreeUI
import javax.swing.plaf.basic.BasicTableHeaderUI
import javax.swing.plaf.basic.BasicTreeUI
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.JTableHeader
import javax.swing.tree.TreePath

/**
 * The panel is registered as a child of the tool window's disposable, so disposing the tool window
 * disposes the panel and, through it, the Alarm that drives polling.
 */
class WelcomeScreenPanel(private val toolWindow: ToolWindow,
                         private val project: Project) : BorderLayoutPanel(), Disposable {
  /**
   * The process tree and the snapshot list both get runSnapshotListUpdate as their refresh
   * callback; the snapshot list calls it after removing a history entry.
   */
  private val processTree =
    MyProcessesTree(project, ::runSnapshotListUpdate)
  private val snapshotList =
    MySnapshotTree(project, ::runSnapshotListUpdate)

  private val mouseMotionListener: MyComponentHoverListener

  /**
   * Requests run on a pooled thread, not the EDT, so process enumeration and CPU sampling never
   * block the UI; passing this as parent disposes the Alarm together with the panel.
   */
  private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)

  /**
   * Becomes null after the first failed measurement, so every later update skips CPU sampling and
   * falls back to an empty load map.
   */
  private var cpuLoadHelper: CpuLoadHelper? = CpuLoadHelper()


  init {
    Disposer.register(toolWindow.disposable, this)
    initComponents()
    // Polling starts only when the tool window becomes visible with this panel as its selected
    // content; runProcessListUpdate asserts exactly that, so the selection check must stay.
    toolWindow.component.addAncestorListener(object : AncestorListenerAdapter() {
      override fun ancestorAdded(event: AncestorEvent) {
        val selectedContent = toolWindow.contentManager.selectedContent
        if (selectedContent?.component == this@WelcomeScreenPanel) {
          runSnapshotListUpdate()
          scheduleProcessListUpdate()
        }
      }

      // Leaving the component hierarchy cancels the pending request, which ends the
      // self-rescheduling chain.
      override fun ancestorRemoved(event: AncestorEvent) {
        cancelProcessListUpdate()
      }
    })
    // The add and remove operations of a selection change mark this content becoming selected or
    // deselected, so polling follows tab switches inside the tool window.
    toolWindow.addContentManagerListener(object : ContentManagerListener {
      override fun selectionChanged(event: ContentManagerEvent) {
        val content = event.content
        if (content.component == this@WelcomeScreenPanel) {
          when (event.operation) {
            ContentManagerEvent.ContentOperation.add -> {
              runSnapshotListUpdate()
              scheduleProcessListUpdate()
            }
            ContentManagerEvent.ContentOperation.remove -> cancelProcessListUpdate()
            else -> {
            }
          }
        }
      }
    })
    mouseMotionListener = MyComponentHoverListener()
    mouseMotionListener.addTo(processTree.tree, this)
    mouseMotionListener.addTo(processTree.table, this)
    mouseMotionListener.addTo(snapshotList, this)
  }

  /**
   * Starts a self-rescheduling chain: the runnable runs at once (delay 0) and queues itself again
   * with UPDATE_TIME before doing any work. Because of that order, an exception thrown by
   * runProcessListUpdate still leaves the next run queued. The chain ends only through
   * cancelAllRequests. The assertion expects exactly one active request while it runs, meaning no
   * second chain may be started alongside it.
   */
  private fun scheduleProcessListUpdate() {
    alarm.addRequest(object : Runnable {
      override fun run() {
        assert(alarm.activeRequestCount == 1) { "Try add request into non empty queue" }
        alarm.addRequest(this, UPDATE_TIME)
        runProcessListUpdate()
      }
    }, 0)
  }

  private fun cancelProcessListUpdate() {
    alarm.cancelAllRequests()
  }

  /**
   * Runs on the Alarm's pooled thread. It removes duplicate pids and then does a stable sort that
   * moves processes whose mainClass is "java" or "scala" (key 1) after all others (key 0). For
   * example, [java pid 1, Foo pid 2] becomes [Foo, java]. CPU load is sampled for the same pid
   * set, and the results are handed to the EDT.
   */
  private fun runProcessListUpdate() {
    val selectedComponent = toolWindow.contentManager.selectedContent?.component
    assert(selectedComponent == this) { "Try run update with $selectedComponent" }
    val attaches = getAllJavaProcesses(null).distinctBy { it.pid }.sortedBy { when (it.mainClass) {
      "java", "scala" -> 1
      else -> 0
    } }
    // Any Throwable from sampling is logged and permanently disables the helper. The CPU column is
    // then dropped on the EDT, and the elvis falls back to an empty map. A helper that is already
    // null also ends up with the empty map.
    val cpuLoad = try {
      cpuLoadHelper?.run(attaches.map { it.pid }.toSet(), 500)
    }
    catch (e: Throwable) {
      Logger.getInstance(WelcomeScreenPanel::class.java).error(e)
      cpuLoadHelper = null
      ApplicationManager.getApplication().invokeLater {
        processTree.removeCpuColumn()
      }
      null
    } ?: emptyMap()
    // Swing models must only be changed on the EDT. Assigning locals fires the insert and remove
    // events. Assigning cpus fires nothing, which is why the tree table is repainted explicitly
    // afterwards.
    ApplicationManager.getApplication().invokeLater {
      (processTree.model as MyProcessModel).apply {
        locals = attaches
        cpus = cpuLoad
      }
      // Expanding the root after each update keeps newly inserted process rows visible under it.
      processTree.tree.expandPath(TreePath(processTree.model.root))
      processTree.repaint()
    }
  }

  /**
   * Replaces the whole snapshot model with a fresh one built from the current history, with no
   * diffing. Every sibling of the list's scroll pane (the header and the button row) is hidden
   * while the list is empty, so its empty-text hints fill the half. This needs snapshotList to
   * already sit in a scroll pane inside the BorderLayout history panel; otherwise the !! throws.
   */
  private fun runSnapshotListUpdate() {
    val history = ProfileHistoryConfiguration.getInstance(project).history()
    snapshotList.model = MySnapshotModel(history)
    val centerPanel = ComponentUtil.getScrollPane(snapshotList)!!
    val rightPanel = centerPanel.parent
    assert(rightPanel.layout is BorderLayout)
    for (it in rightPanel.components) {
      if (it != centerPanel) {
        it.isVisible = !snapshotList.isEmpty
      }
    }
  }

  /**
   * runSnapshotListUpdate must come after createDumpHistoryPanel has wrapped snapshotList in its
   * scroll pane, because that method dereferences the scroll pane's parent.
   */
  private fun initComponents() {
    val splitter = OnePixelSplitter().apply {
      firstComponent = createApplicationProcessPanel().apply { isFocusable = true }
      secondComponent = createDumpHistoryPanel().apply { isFocusable = true }
    }
    addToCenter(splitter)
    border = JBUI.Borders.empty()
    runSnapshotListUpdate()
  }

  private fun createApplicationProcessPanel(): JComponent {
    return BorderLayoutPanel().apply {
      addToCenter(processTree)
    }
  }

  /**
   * The background is taken from the process table so both halves of the splitter share one color,
   * whatever the look and feel. The layout is a bold header, the scrolling snapshot list, and a
   * bottom row holding the Open button and the folder link.
   */
  private fun createDumpHistoryPanel(): JComponent {
    return object : BorderLayoutPanel() {
      override fun getBackground(): Color {
        return processTree.table.background
      }
    }.apply {
      addToTop(MyHeader(profilerMessage("ui.profiler.welcome.screen.snapshots")))
      addToCenter(ScrollPaneFactory.createScrollPane(snapshotList).also { it.border = JBUI.Borders.empty() })
      val browse = JButton(profilerMessage("ui.profiler.welcome.screen.snapshots.open")).apply {
        toolTipText = profilerMessage("ui.profiler.welcome.screen.snapshots.hint3")
        isOpaque = false
        addActionListener { browseAndOpenSnapshot(project) }
      }
      addToBottom(NonOpaquePanel(HorizontalLayout(INDENT / 2), browse).apply {
        border = JBUI.Borders.empty(INDENT / 2, INDENT / 2, INDENT / 2, INDENT)
        // The link shows text only while no snapshot folder is set; once a folder is chosen, the
        // text is cleared so only the folder icon and tooltip remain. A cancelled chooser returns
        // null and changes nothing.
        val settings = ActionLink().apply {
          icon = AllIcons.Nodes.Folder
          if (CaptureMemorySnapshot.snapshotFolder == null) {
            text = profilerMessage("ui.profiler.welcome.screen.snapshots.setFolder")
          }
          toolTipText = profilerMessage("ui.profiler.welcome.screen.snapshots.setFolder")
          addActionListener {
            val folder = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFolderDescriptor(), project, null)
            if (folder != null) {
              CaptureMemorySnapshot.snapshotFolder = folder.path
              text = ""
            }
          }
        }
        add(settings, HorizontalLayout.RIGHT)
      })
    }
  }

  /**
   * Cancels any queued poll at once; the Alarm itself is disposed as this panel's child.
   */
  override fun dispose() {
    alarm.cancelAllRequests()
  }

  /**
   * Emulates hover selection: the row under the pointer becomes the selected row and gets a
   * tooltip and a hand cursor, and leaving clears the selection. Nothing changes while a popup
   * window is visible. The context-menu and attach actions read the tree selection, so clearing it
   * under an open menu would leave them with no target.
   */
  inner class MyComponentHoverListener : HoverListener() {
    private fun hasEnabledPopups(): Boolean {
      // A popup counts only when it is visible and either always-on-top or focusable.
      return Window.getWindows().any { it.type == Window.Type.POPUP && it.isVisible && (it.isAlwaysOnTop || it.isFocusableWindow) }
    }

    override fun mouseEntered(component: Component, x: Int, y: Int) {
      mouseMoved(component, x, y)
    }

    /**
     * Each of the three registered components is handled separately. The process table's row index
     * is turned into a tree path with getPathForRow, which relies on the tree and table of the
     * JBTreeTable showing the same rows in the same order. A point over no row is treated as
     * leaving the component.
     */
    override fun mouseMoved(component: Component, x: Int, y: Int) {
      if (hasEnabledPopups()) return
      if (component == snapshotList) {
        val path = TreeUtil.getPathForLocation(snapshotList, x, y)
        if (path != null) {
          snapshotList.selectionPath = path
          (component as MySnapshotTree).apply {
            toolTipText = snapshotList.getTooltipText(path)
            updateCursor(component, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
          }
        } else {
          mouseExited(component)
        }
      }
      if (component == processTree.tree) {
        val path = TreeUtil.getPathForLocation(processTree.tree, x, y)
        if (path != null) {
          processTree.tree.selectionPath = path
          (component as Tree).apply {
            toolTipText = processTree.getToolTipText(path)
            updateCursor(component, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
          }
        } else {
          mouseExited(component)
        }
      }
      if (component == processTree.table) {
        val row = processTree.table.rowAtPoint(Point(x, y))
        if (row >= 0) {
          processTree.table.setRowSelectionInterval(row, row)
          (component as JBTable).apply {
            toolTipText = processTree.getToolTipText(processTree.tree.getPathForRow(row))
            updateCursor(component, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
          }
        } else {
          mouseExited(component)
        }
      }
    }

    /**
     * Leaving either the process tree or its table clears the tree's selection, since both show
     * the same rows.
     */
    override fun mouseExited(component: Component) {
      if (hasEnabledPopups()) return
      if (component == snapshotList) {
        snapshotList.clearSelection()
        (component as MySnapshotTree).apply {
          toolTipText = null
          updateCursor(component, Cursor.getDefaultCursor())
        }
      }
      if (component == processTree.tree || component == processTree.table) {
        processTree.tree.clearSelection()
        (component as JComponent).apply {
          toolTipText = null
          updateCursor(component, Cursor.getDefaultCursor())
        }
      }
    }

    /**
     * Skips redundant cursor writes, and an empty Tree keeps whatever cursor it already has.
     */
    private fun updateCursor(component: Component, cursor: Cursor) {
      if (component.cursor == cursor) return
      if (component is Tree && component.isEmpty) return
      component.cursor = cursor
    }
  }

  /**
   * The bold font, padding and fixed height are reapplied in setUI, not set once, because a
   * look-and-feel change installs a new UI that resets them. The font can still be null when the
   * JLabel constructor first calls setUI, hence the null check.
   */
  private open class MyHeader(@Nls text: String) : JBLabel(text) {
    override fun setUI(ui: LabelUI?) {
      super.setUI(ui)
      if (font != null) {
        font = FontUIResource(font.deriveFont(Font.BOLD))
      }
      border = JBUI.Borders.empty(0, INDENT)
      preferredSize = Dimension(preferredSize.width, HEADER_HEIGHT)
    }
  }

  /**
   * Each constant's ordinal is its model column index, and the model methods index values() by
   * column number. DISPLAY_NAME is the tree column (class TreeTableModel), which the tree renders
   * itself, so its value is null.
   */
  internal enum class MyColumns {
    DISPLAY_NAME {
      override fun getValue(node: Any?, model: MyProcessModel): Any? {
        // nothing to do here
        return null
      }

      override val columnClass: Class<TreeTableModel>
        get() = TreeTableModel::class.java


      override val columnName: String
        get() = profilerMessage("ui.profiler.welcome.screen.processes.application")
    },
    PROCESS_ID {
      override fun getValue(node: Any?, model: MyProcessModel): Any? {
        return if (node is JavaTargetProcess) node.processInfo.pid else null
      }

      override val columnClass: Class<Int>
        get() = Integer.TYPE

      override val columnName: String
        get() = profilerMessage("ui.profiler.welcome.screen.processes.pid")
    },
    /**
     * Scales the stored load by 100 and truncates it to an Int: 0.237 becomes 23.7 and then 23. A
     * pid with no entry in cpus, including the empty map used when sampling is off, yields null.
     */
    PROCESS_LOAD {
      override fun getValue(node: Any?, model: MyProcessModel): Any? {
        return if (node is JavaTargetProcess) {
          model.cpus[node.pid]?.times(100)?.toInt()
        }
        else null
      }

      override val columnClass: Class<Int>
        get() = Integer.TYPE

      override val columnName: String
        get() = profilerMessage("ui.profiler.welcome.screen.processes.cpu")

      override val horizontalAlignment: Int
        get() = SwingConstants.RIGHT

    };

    abstract fun getValue(node: Any?, model: MyProcessModel): Any?

    open val columnClass: Class<*>
      get() = String::class.java

    open val columnName: @NlsContexts.ColumnName String
      get() = ""

    open val horizontalAlignment: Int
      get() = SwingConstants.LEFT

    companion object {
      /**
       * Linear search that maps a header's displayed name back to its column, so the header
       * renderer can reuse the column's alignment. A null or unknown name returns null.
       */
      fun findColumnByName(name: String?): MyColumns? {
        MyColumns.values().forEach {
          if (it.columnName == name) return it
        }
        return null
      }
    }
  }

  /**
   * A tree-table model with a single hidden sentinel root whose children are the current
   * processes; all column metadata and values come from MyColumns.
   */
  internal class MyProcessModel : BaseTreeModel<Any>(), TreeTableModel {

    var cpus: Map<Int, Double> = emptyMap()

    /**
     * The setter diffs by pid. For example, old pids [10,20,30] and new pids [20,30,40] give
     * common {20,30}, removed [10] at old index 0 and added [40] at new index 2. A removal event
     * and then an insertion event are fired under the root. When no pid was added or removed, it
     * returns early and the field keeps its previous objects.
     */
    var locals: List<JavaTargetProcess> = emptyList()
      set(value) {
        val oldValue = field.associateBy { it.pid }
        val newValue = value.associateBy { it.pid }
        val common = oldValue.keys intersect newValue.keys
        val old = oldValue.keys - common
        val new = newValue.keys - common
        if (old.isEmpty() && new.isEmpty()) return
        val removed = field.filter { old.contains(it.pid) }.toTypedArray()
        val removedIndices = IntArray(removed.size) {
          field.indexOf(removed[it])
        }
        val added = value.filter { new.contains(it.pid) }.toTypedArray()
        val addedIndices = IntArray(added.size) {
          value.indexOf(added[it])
        }
        // The field is assigned before either event fires, so listeners that query getChildren see
        // the new list.
        field = value
        val path = TreePath(root)
        treeNodesRemoved(path, removedIndices, removed)
        treeNodesInserted(path, addedIndices, added)
      }

    /**
     * A plain object compares by identity, so getChildren returns the process list only for this
     * exact root instance.
     */
    private val localProcessRoot = object {}

    override fun getRoot(): Any {
      return localProcessRoot
    }

    override fun getChildren(parent: Any?): List<Any> {
      return when (parent) {
        localProcessRoot -> locals
        else -> emptyList()
      }
    }

    override fun getColumnClass(column: Int): Class<*> {
      return MyColumns.values()[column].columnClass
    }

    override fun getColumnName(column: Int): String {
      return MyColumns.values()[column].columnName
    }

    override fun isCellEditable(node: Any?, column: Int): Boolean {
      return false
    }

    override fun setTree(tree: JTree?) {
    }

    override fun setValueAt(aValue: Any?, node: Any?, column: Int) {
      error("Not implemented")
    }

    override fun getColumnCount(): Int {
      return MyColumns.values().size
    }

    override fun getValueAt(node: Any?, column: Int): Any? {
      return MyColumns.values()[column].getValue(node, this)
    }
  }

  /**
   * Column 0 of the model is drawn by the tree and the remaining MyColumns by the table, so a
   * table column index is the ordinal minus one. PROCESS_LOAD (ordinal 2) is therefore table
   * column 1.
   */
  internal class MyProcessesTree(project: Project,
                                 val onUpdate: () -> Unit)
    : JBTreeTable(MyProcessModel()) {

    private val actions = DefaultActionGroup()

    init {
      // The table's empty text is blanked so that only the tree's "not found" message and its
      // configure link appear.
      table.emptyText.text = ""

      val column = table.columnModel.getColumn(MyColumns.PROCESS_LOAD.ordinal - 1)
      column.cellRenderer = PercentageRender()

      tree.emptyText.clear()
      tree.emptyText.appendText(profilerMessage("ui.profiler.welcome.screen.processes.notfound"))
      @Suppress("UsePropertyAccessSyntax")
      tree.emptyText.appendSecondaryText(profilerMessage("ui.profiler.welcome.screen.processes.configure"),
                                         SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES,
                                         {
                                           EditConfigurationsDialog(project).show()
                                         })
      tree.expandableItemsHandler.isEnabled = false
      // The renderer shows only the program name and underlines the selected row, which under the
      // hover listener is the row under the pointer. It offers no hover-sensitive sub-components.
      tree.cellRenderer = object : LabelWithUnderlineCellRenderer(tree) {
        init {
          add(description)
        }

        override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
          description.text = if (value is JavaTargetProcess) getProgramName(value) else ""
          setUnderlined(selected)
          return this
        }

        override fun getHighlightables() = emptyArray<JComponent>()
      }
      tree.rowHeight = ROW_HEIGHT
      UIUtil.putClientProperty(table, RenderingUtil.CUSTOM_SELECTION_BACKGROUND, Supplier { UIUtil.getControlColor() })

      // A single left click on the hovered row opens the attach popup at the click point.
      OnClick(this) { process: JavaTargetProcess, event: MouseEvent ->
        attach(process, project, RelativePoint(event))
      }

      DefaultTreeTableCellRenderer.install(this) { column: Int -> MyColumns.values()[column].horizontalAlignment }
      // Both the table's own header and any header view in the tree's scroll pane get the same
      // renderer, height and UI.
      customizeTableHeader(table.tableHeader)
      customizeTableHeader(ComponentUtil.getScrollPane(tree)?.columnHeader?.view as? JTableHeader)
      // A new tree UI resets the indent border and root handles, so they are reapplied on every
      // "UI" change as well as once now.
      tree.addPropertyChangeListener {
        if ("UI" == it.propertyName) {
          updateBorders(tree.ui)
        }
      }
      updateBorders(tree.ui)

      initActions()
    }

    /**
     * Runs at most once per panel, because the failure path that calls it also sets cpuLoadHelper
     * to null, so no later update can fail again.
     */
    fun removeCpuColumn() {
      table.columnModel.getColumn(MyColumns.PROCESS_LOAD.ordinal - 1)?.let { column ->
        table.removeColumn(column)
        setColumnProportion(.05f)
      }
    }

    /**
     * The context menu offers attach (also bound to Enter on this component), copy command line,
     * and CPU and memory charts. The same popup handler is added to both the tree and the table,
     * so right-clicking either side opens it.
     */
    private fun initActions() {
      actions.add(ShowAttachPopup().apply {
        registerCustomShortcutSet(KeyEvent.VK_ENTER, 0, this@MyProcessesTree) // ENTER
      })
      actions.add(object : DumbAwareAction(profilerMessage("ui.profiler.welcome.screen.processes.savecommand")) {
        override fun actionPerformed(e: AnActionEvent) {
          val process = tree.selectionPath?.lastPathComponent as? JavaTargetProcess ?: return
          CopyPasteManager.getInstance().setContents(StringSelection(getExecuteCommand(process)))
        }
      })
      actions.add(ShowCpuAndMemory())

      val popupHandler = object : PopupHandler() {
        override fun invokePopup(comp: Component?, x: Int, y: Int) {
          val menu = ActionManager.getInstance().createActionPopupMenu("unknown", actions)
          menu.component.show(comp, x, y)
        }
      }
      tree.addMouseListener(popupHandler)
      table.addMouseListener(popupHandler)
    }

    /**
     * The process is read from the tree's selection when the action runs, not when the action is
     * created. The block runs with the action as its receiver, so it can read that property.
     */
    abstract inner class ProcessAction(@Nls title: String, val block: ProcessAction.(AnActionEvent) -> Unit) : DumbAwareAction(title) {

      @Suppress("IncorrectParentDisposable")
      val process: JavaTargetProcess? get() = this@MyProcessesTree.tree.selectionPath?.lastPathComponent as? JavaTargetProcess

      override fun actionPerformed(e: AnActionEvent) {
        block(e)
      }
    }

    /**
     * Uses a location derived from the tree, because when the action is invoked by keyboard there
     * is no mouse point to show the popup at.
     */
    inner class ShowAttachPopup : ProcessAction(profilerMessage("ui.profiler.welcome.screen.processes.attach"), ProcessAction@{ e ->
      val process = process ?: return@ProcessAction
      val project = e.project ?: return@ProcessAction
      attach(process, project, JBPopupFactory.getInstance().guessBestPopupLocation(tree))
    })

    inner class ShowCpuAndMemory : ProcessAction(profilerMessage("ui.profiler.welcome.screen.processes.cpuandmemory"), ProcessAction@{ e ->
      val process = process ?: return@ProcessAction
      val project = e.project ?: return@ProcessAction
      showCpuAndMemoryCharts(project, process)
    })

    /**
     * Returns null for a null path or a non-process node. Otherwise it builds HTML with the attach
     * hint, the command line and, when present, the JVM arguments. Both long values are cut to 106
     * characters with an ellipsis, keeping their last 51 characters.
     */
    @Nls
    fun getToolTipText(path: TreePath?): String? {
      if (path == null) return null
      return (path.lastPathComponent as? JavaTargetProcess)?.let {
        HtmlBuilder()
          .append(HtmlChunk.div("margin-bottom: 6px")
                    .addText(profilerMessage("ui.profiler.welcome.screen.processes.attach")))
          .append(HtmlChunk.div("white-space: nowrap").children(
            HtmlChunk.span("font-weight: bold").addText("Command line: "),
            HtmlChunk.span().addText(StringUtil.shortenTextWithEllipsis(getExecuteCommand(it), 106, 51))
          ))
        .apply {
          if (!it.jvmArgs.isNullOrEmpty()) {
            append(HtmlChunk.div("white-space: nowrap").children(
              HtmlChunk.span("font-weight: bold").addText("JVM arguments: "),
              HtmlChunk.span().addText(StringUtil.shortenTextWithEllipsis(it.jvmArgs, 106, 51))
            ))
          }
        }
      }?.wrapWithHtmlBody()?.toString()
    }

    /**
     * For the plain "java" launcher the main class identifies the program; any other executable is
     * shown by its own name.
     */
    @NlsSafe
    private fun getProgramName(process: JavaTargetProcess): String {
      return if (process.processInfo.executableName == "java") {
        process.mainClass
      }
      else {
        process.processInfo.executableName
      }
    }

    /**
     * For "java", the process's full command line is used. For another executable with blank
     * arguments, its canonical path is used when known. Otherwise the result is the name plus
     * arguments: executableName "idea" with args "-Xmx2g" gives "idea -Xmx2g".
     */
    @NlsSafe
    private fun getExecuteCommand(process: JavaTargetProcess): String {
      fun ProcessInfo.getExecCommand(): String {
        if (this.executableName == "java") return process.commandLine
        if (this.args.isBlank()) {
          val cannonicalPath = this.executableCannonicalPath
          if (cannonicalPath.isPresent) return cannonicalPath.get()
        }
        return "${this.executableName} ${this.args}"
      }
      return process.processInfo.getExecCommand()
    }

    /**
     * Called again on each "UI" property change, since a new UI resets border and root handles.
     */
    internal fun updateBorders(ui: TreeUI) {
      // Only BasicTreeUI-based UIs get the left indent and hidden root handles; other UIs are left
      // untouched.
      if (ui is BasicTreeUI) {
        @Suppress("UseDPIAwareBorders")
        tree.border = JBUI.Borders.emptyLeft(INDENT)
        tree.showsRootHandles = false
      }
    }

    /**
     * The header renderer ignores selection and focus and aligns each title like its column's
     * cells. The header's height is fixed to HEADER_HEIGHT, with its width taken from the table's
     * own header. BasicTableHeaderUI is forced, and forced again whenever a look-and-feel change
     * installs DarculaTableHeaderUI.
     */
    private fun customizeTableHeader(header: JTableHeader?) {
      header ?: return
      header.defaultRenderer = object : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
          super.getTableCellRendererComponent(table, value, false, false, row, column)
          horizontalAlignment = MyColumns.findColumnByName(value as? String)?.horizontalAlignment ?: SwingConstants.LEFT
          return this
        }
      }
      header.preferredSize = Dimension(table.tableHeader.preferredSize.width, HEADER_HEIGHT)
      header.setUI(BasicTableHeaderUI())
      header.addPropertyChangeListener {
        if ("UI" == it.propertyName) {
          if (it.newValue is DarculaTableHeaderUI) {
            header.setUI(BasicTableHeaderUI())
          }
        }
      }
    }
  }

  /**
   * A tree with a hidden root (the model itself) and one row per history descriptor; rows are
   * selected by hover and opened by a single click.
   */
  internal class MySnapshotTree(val project: Project,
                                val onUpdate: () -> Unit) : Tree(MySnapshotModel()) {
    private val menu = MyMenu()

    init {
      isRootVisible = false
      // In a JTree subclass the names would write JTree's protected fields, which the tree's UI never sees.
      setRowHeight(ROW_HEIGHT)
      // Each row shows the snapshot name plus a close icon that appears only on the selected row.
      // The icon turns darker while it is the highlighted sub-component. Descriptors whose file no
      // longer exists are drawn disabled; values that are not descriptors stay enabled.
      setCellRenderer(object : LabelWithUnderlineCellRenderer(this) {
        private val close = JBLabel(AllIcons.Actions.Close)
        private val highlighters = arrayOf<JComponent>(close)

        init {
          layout = HorizontalLayout(5)
          isUpdateCursor = false
          add(description)
          add(close)
          close.toolTipText = profilerMessage("ui.profiler.welcome.screen.tooltips.close")
        }

        override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
          description.isEnabled = (value as? ProfilerDumpDescriptor)?.file?.exists() ?: true
          description.text = ""
          toolTipText = null
          setUnderlined(selected)
          close.apply {
            isVisible = selected
            icon = when (highlightedComponent) {
              this -> AllIcons.Actions.CloseDarkGrey
              else -> AllIcons.Actions.Close
            }
          }
          if (value is ProfilerDumpDescriptor) {
            description.text = value.name
          }
          return this
        }

        // A left press on the highlighted close icon removes that entry from the history and
        // rebuilds the list through onUpdate, then consumes the event.
        override fun mousePressed(event: MouseEvent) {
          if (event.button == MouseEvent.BUTTON1 && highlightedComponent == close) {
            val highlighted = highlightedValue
            if (highlighted != null) {
              ProfileHistoryConfiguration.getInstance(project).remove((highlighted as ProfilerDumpDescriptor).file)
              onUpdate()
              event.consume()
            }
          }
        }

        override fun getHighlightables() = highlighters
      })
      // Opens the clicked snapshot only while its file still exists; entries with a missing file
      // are ignored on click.
      OnClick(this) { userObject: ProfilerDumpDescriptor, event: MouseEvent ->
        val file = userObject.file.takeIf { it.exists() } ?: return@OnClick
        ImportProfilerResultAction.importProfilerDump((event.component as MySnapshotTree).project, file)
      }
      addMouseListener(menu)
      // The empty state shows three lines, and the last one is a link that opens the snapshot
      // chooser.
      emptyText.apply {
        appendLine(profilerMessage("ui.profiler.welcome.screen.snapshots.hint"))
        appendLine(profilerMessage("ui.profiler.welcome.screen.snapshots.hint2"))
        appendLine(profilerMessage("ui.profiler.welcome.screen.snapshots.hint3"),
                   SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES,
                   { browseAndOpenSnapshot(project) })
      }
      UIUtil.putClientProperty(this, RenderingUtil.CUSTOM_SELECTION_BACKGROUND, Supplier { UIUtil.getControlColor() })
    }

    /**
     * While a sub-component such as the close icon is highlighted, the tooltip is that component's
     * own, and only for the highlighted row. Otherwise it lists the snapshot's folder and, if the
     * file exists, its modification time and size. A missing file shows the folder alone.
     */
    @Nls
    fun getTooltipText(path: TreePath?): String? {
      if (path == null) return null
      val render = cellRenderer as MouseAwareTreeCellRendererPanel
      if (render.highlightedComponent != null) {
        if (render.highlightedRow != getRowForPath(path)) return null
        return render.highlightedComponent?.toolTipText
      }

      val descriptor = path.lastPathComponent as? ProfilerDumpDescriptor ?: return null
      val builder = HtmlBuilder()
      builder.append(HtmlChunk.div().addText(descriptor.file.parent.toString()))
      if (descriptor.file.exists()) {
        builder.append(HtmlChunk.div().addText(DateFormatUtil.formatPrettyDateTime(descriptor.file.lastModified())))
        builder.append(HtmlChunk.div().addText(profilerMessage("ui.profiler.welcome.screen.tooltips.size",
                                                         StringUtil.formatFileSize(Files.size(descriptor.file.toPath())))))
      }
      return builder.wrapWithHtmlBody().toString()
    }

    /**
     * Reapplies the indent and hidden root handles after each UI change, the same rule as
     * MyProcessesTree.updateBorders.
     */
    override fun updateUI() {
      super.updateUI()
      if (ui is BasicTreeUI) {
        border = JBUI.Borders.emptyLeft(INDENT)
        showsRootHandles = false
      }
    }

    /**
     * The popup menu is built once and then reused. It offers open and reveal, then a separator,
     * then remove from history.
     */
    inner class MyMenu : PopupHandler() {
      private val contextActions = DefaultActionGroup()
      val component: JPopupMenu

      override fun invokePopup(comp: Component?, x: Int, y: Int) {
        component.show(comp, x, y)
      }

      init {
        component = ActionManager.getInstance().createActionPopupMenu("unknown", contextActions).component
        contextActions.apply {
          add(OpenSnapshotAction())
          add(RevealSnapshotAction())
          addSeparator()
          add(RemoveFromHistoryAction())
        }
      }
    }

    /**
     * The descriptor and file are read from the current selection when the action updates or runs.
     * file is null when no descriptor is selected or its file no longer exists, and update
     * disables the action in that case.
     */
    abstract inner class SnapshotAction(@Nls title: String, val block: SnapshotAction.(AnActionEvent) -> Unit) : DumbAwareAction(title) {
      @Suppress("IncorrectParentDisposable")
      val descriptor: ProfilerDumpDescriptor? get() = this@MySnapshotTree.selectionPath?.lastPathComponent as? ProfilerDumpDescriptor
      @Suppress("IncorrectParentDisposable")
      val file: File? get() = descriptor?.file?.takeIf { it.exists() }

      override fun actionPerformed(e: AnActionEvent) {
        block(e)
      }

      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = file != null
      }
    }

    inner class OpenSnapshotAction : SnapshotAction(profilerMessage("ui.profiler.welcome.screen.snapshots.menu.open.action"), { e ->
      val snapshot = file
      val project = e.project
      if (snapshot != null && project != null) ImportProfilerResultAction.importProfilerDump(project, snapshot)
    })

    inner class RevealSnapshotAction : SnapshotAction(RevealFileAction.getActionName(), {
      if (file?.exists() == true) {
        RevealFileAction.openFile(file!!)
      }
    })

    /**
     * Stays enabled even when the snapshot file is gone, so missing entries can still be removed
     * from the history. With no selection it does nothing.
     */
    inner class RemoveFromHistoryAction : SnapshotAction(profilerMessage("ui.profiler.welcome.screen.snapshots.menu.hide.action"), {
      descriptor?.let {
        ProfileHistoryConfiguration.getInstance(project).remove(it.file)
        onUpdate()
      }
    }) {
      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = true
      }
    }
  }

  /**
   * The model serves as its own root, and that root's children are the history list exactly as
   * given.
   */
  private class MySnapshotModel(val history: List<ProfilerDumpDescriptor> = emptyList()) : BaseTreeModel<Any>() {
    override fun getRoot(): MySnapshotModel {
      return this
    }

    override fun getChildren(parent: Any?): List<Any> {
      return when (parent) {
        root -> history
        else -> emptyList()
      }
    }
  }

  /**
   * The sizes are getters, so JBUI.scale is applied on each read and follows the current UI scale.
   */
  companion object {
    private const val UPDATE_TIME = 1000

    @Suppress("UseDPIAwareInsets")
    val INDENT: Int get() = JBUI.scale(8)

    private val ROW_HEIGHT get() = JBUI.scale(25)

    private val HEADER_HEIGHT get() = JBUI.scale(30)

    /**
     * A cancelled chooser returns null, and nothing is imported.
     */
    private fun browseAndOpenSnapshot(project: Project) {
      ImportProfilerResultAction.chooseProfilerSnapshot(project)?.let { file ->
        ImportProfilerResultAction.importProfilerDump(project, File(file.path))
      }
    }

    /**
     * Shows a list popup of the attach tasks offered for this process, followed by an entry that
     * opens the run configurations dialog.
     */
    internal fun attach(process: JavaTargetProcess, project: Project, location: RelativePoint) {
      val editConfigurations = Task(profilerMessage("ui.profiler.welcome.screen.processes.edit"), true, Runnable {
        EditConfigurationsDialog(project).show()
      })
      val attachTasks = JavaLocalAttachProfilerProvider.profilersFactory(process) + editConfigurations

      object : AttachStep(project, attachTasks, profilerMessage("ui.profiler.welcome.screen.processes.attach"), attachTasks) {
      }.let {
        JBPopupFactory.getInstance().createListPopup(it).show(location)
      }
    }
  }

  /**
   * Adds itself as a mouse listener while being constructed: to the tree itself, or to both the
   * tree and the table of a JBTreeTable, measuring rows against the tree in either case. Any other
   * component type fails at construction.
   */
  private open class OnClick<T>(val component: Component, val action: (T, MouseEvent) -> Unit) : MouseAdapter() {
    private val tree: JTree = when (component) {
      is JTree -> component.apply { addMouseListener(this@OnClick) }
      is JBTreeTable -> {
        component.tree.apply { addMouseListener(this@OnClick) }
        component.table.apply { addMouseListener(this@OnClick) }
        component.tree
      }
      else -> error("unsupported component")
    }

    /**
     * Acts only on a single left click, and only on the current selection, which the hover
     * listener has set. Only the vertical bounds are checked, so clicks in the table columns
     * beside the tree still count. For example, a row at y=50 with height 25 accepts clicks with y
     * from 50 to 75.
     */
    override fun mousePressed(e: MouseEvent) {
      if (!SwingUtilities.isLeftMouseButton(e)) return
      if (e.clickCount != 1) return
      fun checkBounds(path: TreePath): Boolean {
        return tree.getPathBounds(path)?.let { it.y <= e.y && e.y <= it.y + it.height } ?: false
      }
      tree.selectionPath?.takeIf(::checkBounds)?.lastPathComponent?.let {
        @Suppress("UNCHECKED_CAST")
        action(it as T, e)
      }
    }
  }

}
