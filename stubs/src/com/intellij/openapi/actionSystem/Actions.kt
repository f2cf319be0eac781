// Stand-in for the IDE platform: actions, their groups and the popup menus made of them.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.KeyStroke
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * Only text and enabled state here; the IDE's presentation also has visibility, icon and
 * description.
 */
class Presentation(var text: String?) {
  var isEnabled = true
}

class AnActionEvent(val presentation: Presentation, component: Component?) {
  /** The project whose tool window holds the component. */
  val project: Project? = generateSequence(component) { (it as? JPopupMenu)?.invoker ?: it.parent }
    .firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(Project::class.java) as Project? }
}

abstract class AnAction(text: String?) {
  val templatePresentation = Presentation(text)

  abstract fun actionPerformed(e: AnActionEvent)

  open fun update(e: AnActionEvent) {}

  fun registerCustomShortcutSet(keyCode: Int, modifiers: Int, component: JComponent) {
    val key = KeyStroke.getKeyStroke(keyCode, modifiers)
    component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, this)
    component.actionMap.put(this, object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) = perform(e.source as Component)
    })
  }

  internal fun perform(component: Component?) {
    val event = AnActionEvent(Presentation(templatePresentation.text), component)
    update(event)
    if (event.presentation.isEnabled) actionPerformed(event)
  }
}

class DefaultActionGroup {
  internal val children = mutableListOf<AnAction?>()

  fun add(action: AnAction) {
    children += action
  }

  fun addSeparator() {
    children += null
  }
}

class ActionPopupMenu(group: DefaultActionGroup) {
  // Popups are windows of their own, as in the IDE.
  val component = JPopupMenu().apply { isLightWeightPopupEnabled = false }

  init {
    component.addPopupMenuListener(object : PopupMenuListener {
      override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
        component.removeAll()
        for (action in group.children) {
          if (action == null) {
            component.addSeparator()
            continue
          }
          val event = AnActionEvent(Presentation(action.templatePresentation.text), component)
          action.update(event)
          component.add(JMenuItem(event.presentation.text).apply {
            isEnabled = event.presentation.isEnabled
            addActionListener { action.actionPerformed(event) }
          })
        }
      }

      override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}

      override fun popupMenuCanceled(e: PopupMenuEvent) {}
    })
  }
}

class ActionManager {
  /**
   * place is ignored here; in the IDE it becomes the place of the events the menu's actions get.
   */
  fun createActionPopupMenu(place: String, group: DefaultActionGroup) = ActionPopupMenu(group)

  companion object {
    private val instance = ActionManager()

    fun getInstance() = instance
  }
}
