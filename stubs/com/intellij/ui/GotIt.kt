// Stand-in for the host IDE's "got it" balloons and UI helpers (com.intellij.ui).
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import java.awt.Component
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPopupMenu
import javax.swing.event.HyperlinkEvent

class GotItTextBuilder {
  internal val links = ArrayList<() -> Unit>()

  /** A link in the text that runs [action] when clicked. */
  fun link(text: String, action: () -> Unit): String {
    links.add(action)
    return "<a href=\"${links.size - 1}\">$text</a>"
  }
}

class GotItComponentBuilder(textSupplier: GotItTextBuilder.() -> String) {
  private val textBuilder = GotItTextBuilder()
  private val text = textBuilder.textSupplier()
  private var header = ""
  private var showButton = true

  fun withHeader(header: String) = apply { this.header = header }

  fun showButton(show: Boolean) = apply { showButton = show }

  /**
   * The project is ignored here, whereas IntelliJ's build ties the balloon to the disposable it is
   * given.
   */
  fun build(project: Project, settings: BalloonBuilder.() -> BalloonBuilder): Balloon {
    val builder = BalloonBuilder().settings()
    val menu = JPopupMenu()
    val balloon = Balloon(menu)
    menu.add(JLabel(header))
    menu.add(JEditorPane("text/html", text).apply {
      isEditable = false
      addHyperlinkListener {
        if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) {
          textBuilder.links[it.description.toInt()]()
          if (builder.hideOnLinkClick) balloon.hide()
        }
      }
    })
    if (showButton) menu.add(JButton("Got it").apply { addActionListener { balloon.hide() } })
    return balloon
  }
}

/**
 * The new UI is read from a system property here, whereas IntelliJ reads the registry key of that
 * name.
 */
object ExperimentalUI {
  /** The new UI is on when the system property ide.experimental.ui is true. */
  fun isNewUI() = java.lang.Boolean.getBoolean("ide.experimental.ui")
}

object ComponentUtil {
  fun <T : Component> getParentOfType(type: Class<T>, component: Component?): T? =
    generateSequence(component) { it.parent }.filterIsInstance(type).firstOrNull()
}
