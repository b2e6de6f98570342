/*
 * Exercises UserManager inside a session fixture that provides the project, the participants me,
 * alice and bob, and helpers that run code on the event thread. Each test drives the manager
 * through its public calls, or through participants joining, leaving, opening files and opening
 * tool windows. It then checks the reactive values lead, recentLead, users and followers, along
 * with the editor selection and tool window state that follow from them. The assertions show that
 * alice's file is b.kt and bob's is c.kt. Tests that need captured logging or a second project
 * wrap their edt blocks in those helpers instead of making edt the whole test body.
 */
package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import host.SessionParticipants
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.logging.Level

class UserManagerTest : SessionFixture() {
  /** Whom this IDE's user follows, as the other participants see it. */
  private fun myFollowing() = userManager.getUserProperties(me)?.following?.value

  @Test
  fun `following a user and stopping`() = edt {
    userManager.startFollowing(alice)
    assertEquals(alice, userManager.lead.value)
    assertEquals(alice.userId, myFollowing())
    // Following also selects the lead's file, so the editor moves to alice's b.kt.
    assertEquals("b.kt", selectedFile)
    userManager.stopFollowing()
    assertNull(userManager.lead.value)
    assertNull(myFollowing())
    // Stopping clears lead but keeps alice as recentLead, so hasRecentLead over the current users
    // stays true.
    assertEquals(alice, userManager.recentLead.value)
    assertTrue(userManager.hasRecentLead(userManager.users))
  }

  @Test
  fun `asking others to follow`() = edt {
    userManager.requestFollowing(bob, false)
    // Asking one user adds only that user to followers, and asking that user to stop removes them
    // again.
    assertEquals(listOf(bob), userManager.followers)
    userManager.requestStopFollowing(bob)
    assertTrue(userManager.followers.isEmpty())
    userManager.requestOtherToFollow()
    // requestOtherToFollow asks everyone else, so alice and bob are compared as a set, whatever
    // order they were added in.
    assertEquals(setOf(alice, bob), userManager.followers.toSet())
  }

  @Test
  fun `full sync and leaving it`() = edt {
    startFullSync(userManager, alice)
    assertTrue(userManager.isFullSyncWith(alice))
    // stopFollowingOrSync leaves a full sync in both directions, so afterwards there is neither a
    // lead nor any followers.
    userManager.stopFollowingOrSync()
    assertNull(userManager.lead.value)
    assertTrue(userManager.followers.isEmpty())
  }

  @Test
  fun `jumping to a user and where the lead is`() = edt {
    // Jumping to bob only selects his file, c.kt, without making him the lead.
    userManager.jumpTo(bob)
    assertEquals("c.kt", selectedFile)
    userManager.startFollowing(alice)
    val focusHost = CWMUserFocusHost.getInstance(project)
    val editors = FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>()
    // c.kt is open as well, yet only the editor showing the lead's file, b.kt, counts as the lead
    // editor.
    assertEquals(listOf("b.kt"), editors.filter { focusHost.isLeadEditor(it.editor) }.map { it.file })
    // The lead's active tool window stays null until alice opens one.
    assertNull(focusHost.getLeadActiveToolWindowId())
    participants.openToolWindow(alice, "Project")
    assertEquals("Project", focusHost.getLeadActiveToolWindowId())
  }

  @Test
  fun `users follow the session`() {
    // The FINE messages that UserManager logs while the block runs are captured; the last two are
    // expected to come from me and Carol joining.
    val messages = logged(UserManager::class.java, Level.FINE) {
      edt {
        assertEquals(bob, userManager.getUserById(bob.userId))
        assertTrue(userManager.hasGuests.value)
        participants.leave(bob)
        assertEquals(listOf(alice), userManager.users)
        assertEquals(listOf(alice), userManager.connectedUsers)
        assertFalse(userManager.hasGuests.value)
        participants.leave(me)
        // Once me leaves, the session is reported as disabled.
        assertFalse(userManager.sessionEnabled.value)
        participants.join("Me", isMe = true)
        participants.join("Carol")
        assertEquals("carol", userManager.connectableUsers.last().user.userId.clientIdValue)
      }
    }
    val (mine, carol) = messages.takeLast(2)
    assertTrue(mine.contains("me") && mine.endsWith("Me"))
    assertTrue(carol.contains("carol") && carol.endsWith("Carol"))
    // Each line must contain the user id and end with the display name, and the text before the id
    // must differ between me and carol.
    assertNotEquals(mine.substringBefore("me"), carol.substringBefore("carol"))
  }

  @Test
  fun `action name by role`() {
    val hostProject = Project("host")
    // A second project in which me is the host, so its action name can be compared with the
    // guest's.
    SessionParticipants(hostProject).join("Me", isHost = true, isMe = true)
    edt { UserManager.getInstance(hostProject) }
    edt { assertNotEquals(userManager.getCWMActionName(), UserManager.getInstance(hostProject).getCWMActionName()) }
    // Disposing ends the project lifetime, which terminates the lifetimed services created for it.
    hostProject.dispose()
  }

  @Test
  fun `user actions`() = edt {
    val event = AnActionEvent(DataContext(null))
    // createUserActions yields jump, follow, stop and full sync in that order, and this
    // destructuring depends on that order.
    val (jump, follow, stop, fullSync) = userManager.createUserActions(bob)
    jump.actionPerformed(event)
    assertEquals("c.kt", selectedFile)
    follow.actionPerformed(event)
    assertEquals(bob, userManager.lead.value)
    stop.actionPerformed(event)
    assertNull(userManager.lead.value)
    fullSync.actionPerformed(event)
    assertTrue(userManager.isFullSyncWith(bob))
  }
}
