/*
 * Builds the IDE actions offered for a session user. Each factory wraps a UserManager call in an
 * AnAction whose text is a bundle message naming the user. createActionGroup bundles whatever the
 * manager lists for that user. The helpers in CodeWithMeUsersGroup format a user's name for menus
 * and mark the host.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle.message
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.codeWithMe.model.RdUserModel

/**
 * Adapts a plain lambda to the action system; the event itself is ignored.
 */
private fun action(text: String, perform: () -> Unit): AnAction = object : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = perform()
}

fun createJumpToAction(userManager: UserManager, user: RdUserModel) =
  action(message("action.jump.to", user.name)) { userManager.jumpTo(user) }

fun createFollowAction(userManager: UserManager, user: RdUserModel) =
  action(message("action.follow", user.name)) { userManager.startFollowing(user) }

fun createStopFollowingAction(userManager: UserManager, user: RdUserModel) =
  action(message("action.stop.following", user.name)) { userManager.stopFollowing() }

fun createFullSyncAction(userManager: UserManager, user: RdUserModel) =
  action(message("action.full.sync", user.name)) { startFullSync(userManager, user) }

fun createActionGroup(userManager: UserManager, user: RdUserModel): ActionGroup = DefaultActionGroup(userManager.createUserActions(user))

/** I follow the user and the user follows me. */
fun startFullSync(userManager: UserManager, user: RdUserModel) {
  // My own following is set first, then the user is asked to follow back with force set. In
  // UserManagerImpl the request only writes my id into that user's followRequest, so the sync
  // becomes two-way once the other IDE acts on it.
  userManager.startFollowing(user)
  userManager.requestFollowing(user, true)
}

object CodeWithMeUsersGroup {
  fun getName(user: RdUserModel): String = user.name

  /**
   * For the host, the text is wrapped in the user.host message; for anyone else, it is returned
   * unchanged.
   */
  fun getAdditionText(user: RdUserModel, text: String): String = if (user.isHost) message("user.host", text) else text

  /**
   * Example: Bob with "Host" gives "Bob (Host)", or "<html><b>Bob</b> (Host)</html>" when html is
   * true.
   */
  fun getNameWithInfo(user: RdUserModel, additionText: String, html: Boolean): String =
    if (html) "<html><b>${user.name}</b> ($additionText)</html>" else "${user.name} ($additionText)"
}
