// Stand-in for the IDE platform: list popups.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTree
import javax.swing.SwingUtilities

interface PopupStep<T> {
  companion object {
    val FINAL_CHOICE: PopupStep<*>? = null
  }
}

class ListPopup(private val menu: JPopupMenu) {
  fun show(location: RelativePoint) = menu.show(location.component, location.point.x, location.point.y)
}

class JBPopupFactory {
  /** Lists the step's values; those not selectable are disabled; the one picked goes to onChosen, then the final step runs. */
  fun <T> createListPopup(step: BaseListPopupStep<T>) = ListPopup(JPopupMenu(step.title).apply {
    isLightWeightPopupEnabled = false
    for (value in step.values) {
      add(JMenuItem(step.getTextFor(value)).apply {
        isEnabled = step.isSelectable(value)
        addActionListener {
          // The step onChosen returns is ignored here, where the IDE opens it as a nested list.
          step.onChosen(value, true)
          step.finalRunnable?.let(SwingUtilities::invokeLater)
        }
      })
    }
  })

  fun guessBestPopupLocation(component: JComponent): RelativePoint {
    val bounds = (component as? JTree)?.let { it.getPathBounds(it.selectionPath) }
    return RelativePoint(component, bounds?.let { Point(it.x, it.y + it.height) } ?: Point(0, 0))
  }

  companion object {
    private val instance = JBPopupFactory()

    fun getInstance() = instance
  }
}
