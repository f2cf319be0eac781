// Stand-in for the IDE platform: a point on a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent

class RelativePoint(val component: Component, val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)
}
