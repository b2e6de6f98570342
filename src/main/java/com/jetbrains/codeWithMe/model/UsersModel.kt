/*
 * Holds the session state this IDE shares with the other participants. The user list notifies
 * listeners of additions and removals, and each user's properties are looked up by user id. Users
 * and ids are data classes, so equality compares values. That is what lets UserManagerImpl match a
 * user against me or against the lead.
 */
package com.jetbrains.codeWithMe.model

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

data class RdUserId(val clientIdValue: String)

/**
 * Equality compares every field, so the same id with a different name or flags counts as a
 * different user.
 */
data class RdUserModel(val userId: RdUserId, val name: String, val isMe: Boolean, val isOwner: Boolean, val isHost: Boolean)

/** What a participant's IDE shares with the session. */
class RdUserProperties {
  /** Whom the participant follows; their own IDE sets it. */
  val following = Property<RdUserId?>(null)
  /** Whom the participant is asked to follow. */
  val followRequest = Property<RdUserId?>(null)
  /**
   * Holds the path of the open file. Jumping to a user and the lead-editor check both compare it
   * as a string.
   */
  val openFile = Property<String?>(null)
  val activeToolWindow = Property<String?>(null)
}

/** The shared session as this IDE sees it: its participants, this IDE's own user among them. */
@Service(Service.Level.PROJECT)
class RdSessionModel {
  val users = ViewableList<RdUserModel>()
  /**
   * A plain HashMap: changing it notifies no one. A user without an entry gets null properties
   * from UserManagerImpl.
   */
  val userProperties = HashMap<RdUserId, RdUserProperties>()

  companion object {
    fun getInstance(project: Project): RdSessionModel = project.service()
  }
}
