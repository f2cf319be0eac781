// Stand-in for the IDE platform: mouse hover over a component.
package com.intellij.ui.hover

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

abstract class HoverListener {
  abstract fun mouseEntered(component: Component, x: Int, y: Int)

  abstract fun mouseMoved(component: Component, x: Int, y: Int)

  abstract fun mouseExited(component: Component)

  fun addTo(component: JComponent, parent: Disposable) {
    val listener = object : MouseAdapter() {
      override fun mouseEntered(e: MouseEvent) = mouseEntered(e.component, e.x, e.y)

      override fun mouseMoved(e: MouseEvent) = mouseMoved(e.component, e.x, e.y)

      override fun mouseExited(e: MouseEvent) = mouseExited(e.component)
    }
    // Only events on the component itself arrive, unlike the platform, which also counts hover
    // over its children.
    component.addMouseListener(listener)
    component.addMouseMotionListener(listener)
    Disposer.register(parent) {
      component.removeMouseListener(listener)
      component.removeMouseMotionListener(listener)
    }
  }
}
