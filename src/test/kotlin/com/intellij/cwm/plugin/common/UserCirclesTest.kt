/*
 * Exercises the toolbar's user circles: which users they show, what left and right clicks do, the
 * tooltip and count texts, and the popup that asks everyone to follow me. Some answers depend on
 * whether the new UI is on, which is switched through the ide.experimental.ui system property for
 * one call at a time. The click tests also capture what the usage collector logs, each entry being
 * an event name and a user. The shown popup is read as the first element of Swing's menu selection
 * path.
 */
package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.common.control.circleShowUserGroupPopup
import com.intellij.cwm.plugin.common.control.createMoreUsersIconText
import com.intellij.cwm.plugin.common.control.getCircleTooltipText
import com.intellij.cwm.plugin.common.control.getUserCountForUserPane
import com.intellij.cwm.plugin.common.control.getUsersForCirclePanel
import com.intellij.cwm.plugin.common.control.showMakeEveryoneFollowYouPopup
import com.intellij.cwm.plugin.common.control.toggleCircleFollowState
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.Point
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.event.HyperlinkEvent

class UserCirclesTest : SessionFixture() {
  private fun <T> newUI(block: () -> T): T {
    // The property is cleared in finally, so later calls and tests see the old UI again.
    System.setProperty("ide.experimental.ui", "true")
    try {
      return block()
    }
    finally {
      System.clearProperty("ide.experimental.ui")
    }
  }

  /**
   * Throws when no menu is open, because the selection path is then empty.
   */
  private val shownPopup get() = MenuSelectionManager.defaultManager().selectedPath.first() as JPopupMenu

  @Test
  fun `circles show the host, the lead and the others, three at most`() = edt {
    val carol = participants.join("Carol")
    val dave = participants.join("Dave")
    assertEquals(listOf(alice, bob, carol), getUsersForCirclePanel(listOf(), userManager))
    userManager.startFollowing(dave)
    // A lead comes right after the host and pushes Carol out.
    assertEquals(listOf(alice, dave, bob), getUsersForCirclePanel(listOf(), userManager))
    // With the new UI, my own circle comes first.
    assertEquals(listOf(me, alice, dave), newUI { getUsersForCirclePanel(listOf(), userManager) })
    userManager.stopFollowing()
    // The given list changes the order of the others: here Carol comes before Bob, and Bob, listed
    // twice, appears once.
    assertEquals(listOf(alice, carol, bob), getUsersForCirclePanel(listOf(bob, carol, bob), userManager))
    // Bob and Alice, given in that order, come first in that order, followed by Carol.
    assertEquals(listOf(bob, alice, carol), getUsersForCirclePanel(listOf(bob, alice), userManager))
  }

  @Test
  fun `a click follows a user or stops following the lead`() {
    val events = logged(CodeWithMeLifecycleUsagesCollector::class.java) {
      edt {
        // Clicking a user who is not the lead follows them and opens their file, c.kt.
        toggleCircleFollowState(project, bob)
        assertEquals(bob, userManager.lead.value)
        assertEquals("c.kt", selectedFile)
        userManager.requestFollowing(bob, true) // now a full sync, which the next click ends too
        // Clicking the lead stops following and ends the full sync too, leaving no lead and no
        // followers.
        toggleCircleFollowState(project, bob)
        assertNull(userManager.lead.value)
        assertTrue(userManager.followers.isEmpty())
      }
    }
    // One usage event per click, in order, naming the clicked user.
    assertEquals(listOf("circle.left.click.start: bob", "circle.left.click.stop: bob"), events)
  }

  @Test
  fun `a right click shows the user's actions`() {
    val events = logged(CodeWithMeLifecycleUsagesCollector::class.java) {
      edt { circleShowUserGroupPopup(project, bob, RelativePoint(frame.contentPane, Point(10, 10))) }
      edt {
        assertEquals("Bob", (shownPopup.getComponent(0) as JLabel).text)
        val actions = shownPopup.components.filterIsInstance<JMenuItem>()
        // Bob's popup shows his name as a label and four actions; clicking the second one makes
        // him the lead.
        assertEquals(4, actions.size)
        actions[1].doClick()
        assertEquals(bob, userManager.lead.value)
      }
    }
    assertEquals(listOf("circle.right.click: bob"), events)
  }

  @Test
  fun `tooltips, counts and the more users text`() = edt {
    userManager.startFollowing(alice)
    // While Alice leads, the tooltips for me, for the lead and for another user all differ.
    assertEquals(3, setOf(getCircleTooltipText(alice, me), getCircleTooltipText(alice, alice), getCircleTooltipText(alice, bob)).size)
    assertEquals(2, getUserCountForUserPane(userManager))
    assertEquals(3, newUI { getUserCountForUserPane(userManager) })
    participants.leave(me)
    assertEquals(2, newUI { getUserCountForUserPane(userManager) })
    // Counts up to 9 are shown as digits, 10 and above share one other text, and 0 fails an
    // assertion.
    assertEquals("9", createMoreUsersIconText(9))
    assertNotEquals("10", createMoreUsersIconText(10))
    assertEquals(createMoreUsersIconText(10), createMoreUsersIconText(42))
    assertThrows<AssertionError> { createMoreUsersIconText(0) }
  }

  @Test
  fun `everyone can be asked to follow me`() {
    edt { showMakeEveryoneFollowYouPopup(project, RelativePoint(frame.contentPane, Point(10, 10))) }
    edt {
      val balloon = shownPopup
      // The popup starts with a label holding my own name, followed by a single text pane
      // containing a link.
      assertTrue((balloon.getComponent(0) as JLabel).text.startsWith("Me ("))
      val text = balloon.components.filterIsInstance<JEditorPane>().single()
      // Activating the link with description "0" makes Alice and Bob followers and closes the
      // popup.
      text.fireHyperlinkUpdate(HyperlinkEvent(text, HyperlinkEvent.EventType.ACTIVATED, null, "0"))
      assertEquals(setOf(alice, bob), userManager.followers.toSet())
      assertTrue(!balloon.isVisible)
    }
  }
}
