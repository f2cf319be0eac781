// Stand-in for the IDE platform: the contents of a tool window, shown as tabs.
package com.intellij.ui.content

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane

class Content(val component: JComponent, val displayName: String) : Disposable {
  var isCloseable = true

  override fun dispose() {}
}

class ContentFactory {
  /**
   * isLockable is ignored here. In the platform it decides whether the content can be pinned.
   */
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component, displayName)

  companion object {
    private val instance = ContentFactory()

    fun getInstance() = instance
  }
}

class ContentManagerEvent(val content: Content, val operation: ContentOperation) {
  @Suppress("EnumEntryName")
  enum class ContentOperation { add, remove }
}

interface ContentManagerListener {
  fun selectionChanged(event: ContentManagerEvent) {}
}

class ContentManager(private val tabs: JTabbedPane) {
  val contents = mutableListOf<Content>()
  private val listeners = mutableListOf<ContentManagerListener>()
  var selectedContent: Content? = null
    private set

  init {
    tabs.addChangeListener { contents.getOrNull(tabs.selectedIndex)?.let(::setSelectedContent) }
  }

  fun addContentManagerListener(listener: ContentManagerListener) {
    listeners += listener
  }

  fun addContent(content: Content) {
    contents += content
    tabs.addTab(content.displayName, content.component)
    if (content.isCloseable) {
      tabs.setTabComponentAt(tabs.tabCount - 1, JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
        isOpaque = false
        add(JLabel(content.displayName))
        add(JButton(AllIcons.Actions.Close).apply {
          isBorderPainted = false
          isContentAreaFilled = false
          addActionListener { removeContent(content, true) }
        })
      })
    }
  }

  /** The content that loses the selection comes with operation remove, the one that gains it with add. */
  fun setSelectedContent(content: Content) {
    if (content == selectedContent) return
    val old = selectedContent
    selectedContent = content
    tabs.selectedIndex = contents.indexOf(content)
    old?.let { fire(it, ContentManagerEvent.ContentOperation.remove) }
    fire(content, ContentManagerEvent.ContentOperation.add)
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = contents.indexOf(content)
    if (index < 0) return false
    contents.removeAt(index)
    tabs.removeTabAt(index)
    if (content == selectedContent) {
      selectedContent = null
      fire(content, ContentManagerEvent.ContentOperation.remove)
    }
    if (dispose) Disposer.dispose(content)
    return true
  }

  private fun fire(content: Content, operation: ContentManagerEvent.ContentOperation) =
    listeners.toList().forEach { it.selectionChanged(ContentManagerEvent(content, operation)) }
}
