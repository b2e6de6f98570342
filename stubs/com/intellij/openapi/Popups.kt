// Stand-in for the host IDE's popups and balloons (com.intellij.openapi.ui.popup), shown as Swing popup menus.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class JBPopupFactory private constructor() {
  /** A popup menu with the group's actions under [title]; choosing one performs it in [dataContext]. */
  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext,
                             selectionAid: Any?, showDisabledActions: Boolean): JBPopup {
    // selectionAid and showDisabledActions are ignored here, and every child becomes an enabled
    // item; the IntelliJ factory uses them for item numbering or mnemonics and for listing
    // disabled actions.
    val menu = JPopupMenu(title)
    title?.let { menu.add(JLabel(it)) }
    for (action in actionGroup.getChildren()) {
      menu.add(JMenuItem(action.text)).addActionListener { action.actionPerformed(AnActionEvent(dataContext)) }
    }
    return JBPopup(menu)
  }

  companion object {
    private val instance = JBPopupFactory()

    fun getInstance() = instance
  }
}

class JBPopup(private val menu: JPopupMenu) {
  fun show(point: RelativePoint) = menu.show(point.originalComponent, point.point.x, point.point.y)
}

class Balloon(private val menu: JPopupMenu) {
  /**
   * Only below exists here; IntelliJ's Balloon.Position also has above, atLeft and atRight.
   */
  enum class Position { below }

  /**
   * The position argument is ignored, and the menu opens at the point itself instead of on the
   * requested side of it.
   */
  fun show(point: RelativePoint, position: Position) = menu.show(point.originalComponent, point.point.x, point.point.y)

  fun hide() {
    menu.isVisible = false
  }
}

class BalloonBuilder {
  var hideOnLinkClick = false
    private set

  /** A popup menu hides on a click outside it anyway. */
  fun setHideOnClickOutside(hide: Boolean) = this

  /** The stand-in draws no callout. */
  fun setShowCallout(show: Boolean) = this

  fun setHideOnLinkClick(hide: Boolean) = apply { hideOnLinkClick = hide }
}
