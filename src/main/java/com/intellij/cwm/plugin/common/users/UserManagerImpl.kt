/*
 * Keeps UserManager's reactive state in step with the shared session model. Each participant in
 * RdSessionModel.users is registered for a lifetime that ends when they leave. For other users,
 * that lifetime also watches their following property to maintain the followers list, and stops
 * following if the departing user was the lead. Following is recorded in two places: locally as
 * the lead, and, for other IDEs to see, as the lead's id in my own following property. When
 * following stops, the former lead is kept as recentLead so they can be resumed.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdSessionModel
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import java.awt.EventQueue

/** The users of the shared session: each participant is registered while it takes part. */
class UserManagerImpl(project: Project) : UserManager(project) {
  private val session = RdSessionModel.getInstance(project)
  private val recentLeadProperty = Property<RdUserModel?>(null)

  init {
    // recentLead is served from this property, which only stopFollowing writes.
    recentLead = recentLeadProperty
    // The session counts as enabled exactly while this IDE's own user is known.
    me.advise(serviceLifetime) { sessionEnabledProperty.value = it != null }

    // While following, the lead's file is opened here too
    lead.view(serviceLifetime) { lifetime, user ->
      user?.let { getUserProperties(it)?.openFile?.advise(lifetime) { jumpTo(user) } }
    }

    // Registered once this manager is built: the first user starts the mark service, which asks for this manager
    EventQueue.invokeLater {
      // One SequentialLifetimes per user id. Add starts a new lifetime and ends any earlier one
      // for that id; Remove ends the current one. A user who leaves and rejoins is therefore
      // registered afresh.
      val userLifetimes = HashMap<RdUserId, SequentialLifetimes>()
      session.users.adviseAddRemove(serviceLifetime) { kind, _, user ->
        val lifetimes = userLifetimes.getOrPut(user.userId) { SequentialLifetimes(serviceLifetime) }
        if (kind == AddRemove.Add) register(lifetimes.next(), user) else lifetimes.terminateCurrent()
      }
    }
  }

  private fun register(lifetime: Lifetime, user: RdUserModel) {
    registerUser(lifetime, user)
    if (user.isMe) return
    // view gives one lifetime per value of the user's following property. While that value equals
    // my id the user is in followersList, and they are removed when the value changes or the user
    // leaves.
    getUserProperties(user)?.following?.view(lifetime) { followingLifetime, id ->
      if (id != null && id == me.value?.userId) followersList.addUnique(followingLifetime, user)
    }
    // A lead who leaves ends following, which also records them as recentLead.
    lifetime.onTermination { if (lead.value == user) stopFollowing() }
  }

  private fun myProperties() = me.value?.let { getUserProperties(it) }

  override fun jumpTo(user: RdUserModel) {
    // Opens the file the user has open. Nothing happens if they have no properties or no open
    // file.
    getUserProperties(user)?.openFile?.value?.let { FileEditorManager.getInstance(project).openFile(it) }
  }

  override fun startFollowing(user: RdUserModel) {
    // The local lead is set first, then the shared following id. With no own user known, only the
    // local lead changes.
    leadProperty.set(user)
    myProperties()?.following?.set(user.userId)
  }

  override fun stopFollowing() {
    // The lead is read before it is cleared, so recentLead keeps the user just left, e.g. Alice,
    // for the resume link.
    lead.value?.let { recentLeadProperty.set(it) }
    leadProperty.set(null)
    myProperties()?.following?.set(null)
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // Asks by writing my id into the target's followRequest; with no own user known, nothing is
    // written.
    me.value?.let { getUserProperties(user)?.followRequest?.set(it.userId) }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    // Clears the target's followRequest, whoever wrote it.
    getUserProperties(user)?.followRequest?.set(null)
  }

  /**
   * Searches the list in order; returns null if no current participant has that id.
   */
  override fun getUserById(id: RdUserId): RdUserModel? = session.users.find { it.userId == id }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? = session.userProperties[user.userId]
}
