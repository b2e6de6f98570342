/*
 * Checks that the following panes appear over the right component in the project window. A pane
 * counts as marking a component when all of these hold: it is showing, its lower right corner lies
 * within the component's bounds widened by 4 pixels, and its right edge is within 8 pixels of the
 * component's. When a lead is given, some layer painted in the lead's colour must also start at
 * the component's left edge. Tests drive the user manager on the event thread, then poll with
 * waitFor until the window shows the expected state.
 */
package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle.message
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdUserModel
import org.junit.jupiter.api.Test
import java.awt.Rectangle
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class EditorMarkTest : SessionFixture() {
  /**
   * The components added directly to the window's layered pane, where the panes and coloured
   * borders are searched for.
   */
  private val layers get() = frame.layeredPane.components.toList()

  /** The state pane in the window's layered pane that shows [text]. */
  private fun pane(text: String) = layers.filterIsInstance<JPanel>().find { (it.getComponent(0) as? JLabel)?.text == text }

  /**
   * Converts to layered-pane coordinates, so the marked component and the panes can be compared.
   */
  private fun bounds(component: JComponent) = SwingUtilities.convertRectangle(component, Rectangle(component.size), frame.layeredPane)

  /** The pane showing [text] sits at the lower right of [marked], and a border in [lead]'s colour, if given, around it. */
  private fun marks(marked: JComponent, text: String, lead: RdUserModel? = null): Boolean {
    val markedBounds = bounds(marked)
    val area = Rectangle(markedBounds).apply { grow(4, 4) }
    val pane = pane(text) ?: return false
    // Example: an editor spanning x 100 to 500 and y 50 to 400 gives an area of 96 to 504 by 46 to
    // 404. A pane ending at 498, 398 passes; one ending at 490 fails, since its right edge must
    // pass 492.
    return pane.isShowing && area.contains(pane.bounds.maxX, pane.bounds.maxY) && pane.bounds.maxX > markedBounds.maxX - 8 &&
           (lead == null || layers.any { it.background == lead.getBackgroundColor() && it.bounds.x == markedBounds.x })
  }

  private val editorWindow get() = (FileEditorManager.getInstance(project) as FileEditorManagerImpl).splitters.currentWindow.panel

  /**
   * Clicks the link with the given text in the pane showing [text]; throws if either the pane or
   * the link is missing.
   */
  private fun click(text: String, link: String) = (pane(text)!!.components.first { it is JButton && it.text == link } as JButton).doClick()

  @Test
  fun `following marks the lead's editor, stopping offers resume until the lead leaves`() {
    edt { userManager.startFollowing(alice) }
    waitFor { marks(editorWindow, message("pane.following", "Alice"), alice) }
    // Stop replaces the following pane with the stopped pane, which has no lead colour to check.
    edt { click(message("pane.following", "Alice"), message("pane.stop")) }
    waitFor { marks(editorWindow, message("pane.following.stopped", "Alice")) }
    edt { click(message("pane.following.stopped", "Alice"), message("pane.resume")) }
    // Resume makes Alice the lead again, and the following pane comes back.
    waitFor { userManager.lead.value == alice && marks(editorWindow, message("pane.following", "Alice"), alice) }
    edt { userManager.stopFollowing() }
    // Stopping through the manager also leaves the resume pane up.
    waitFor { pane(message("pane.following.stopped", "Alice")) != null }
    edt { participants.leave(alice) }
    // Once Alice has left there is no one to resume, and the pane disappears.
    waitFor { pane(message("pane.following.stopped", "Alice")) == null }
  }

  @Test
  fun `full sync shows its pane`() {
    // A full sync with Bob shows the full sync pane framed in Bob's colour.
    edt { startFullSync(userManager, bob) }
    waitFor { marks(editorWindow, message("pane.full.sync"), bob) }
  }

  @Test
  fun `being followed shows the followers`() {
    edt { userManager.requestOtherToFollow() }
    // Both other users follow me and are listed as "Alice, Bob".
    waitFor { marks(editorWindow, message("pane.followed.by", "Alice, Bob")) }
  }

  @Test
  fun `the lead's active tool window is opened and marked`() {
    edt {
      // Alice's tool window is set before following starts, so following alone has to open it.
      participants.openToolWindow(alice, "Project")
      userManager.startFollowing(alice)
    }
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Project")!!
    // The pane and the border sit on the tool window's decorator, not on the editor.
    waitFor { toolWindow.isVisible && marks(toolWindow.decorator, message("pane.following", "Alice"), alice) }
  }
}
