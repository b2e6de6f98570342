// Stand-in for the host IDE's relative geometry (com.intellij.ui.awt).
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import javax.swing.SwingUtilities

/** A point in [originalComponent]'s coordinates. */
class RelativePoint(val originalComponent: Component, val point: Point)

class RelativeRectangle(private val component: Component) {
  /** The component's bounds in [target]'s coordinates. */
  fun getRectangleOn(target: Component): Rectangle =
    SwingUtilities.convertRectangle(component, Rectangle(component.size), target)
}
