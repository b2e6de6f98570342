// Stand-in for the other IDEs of a session: participants join and leave, follow whomever they are asked to,
// and move their focus to a file or a tool window as their users would in their own IDEs.
package host

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdSessionModel
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime

class SessionParticipants(project: Project) {
  private val session = RdSessionModel.getInstance(project)
  private val lifetimes = HashMap<RdUserModel, Lifetime>()

  /** Adds a participant; [isMe] is this IDE's own user. */
  fun join(name: String, isHost: Boolean = false, isMe: Boolean = false): RdUserModel {
    val user = RdUserModel(RdUserId(name.lowercase()), name, isMe, isHost, isHost)
    val properties = RdUserProperties()
    val lifetime = Lifetime().also { lifetimes[user] = it }
    if (!isMe) properties.followRequest.advise(lifetime) { properties.following.set(it) }
    session.userProperties[user.userId] = properties
    session.users.add(user)
    return user
  }

  fun leave(user: RdUserModel) {
    session.users.remove(user)
    lifetimes.remove(user)?.terminate()
  }

  fun openFile(user: RdUserModel, file: String) = properties(user).run {
    activeToolWindow.set(null)
    openFile.set(file)
  }

  fun openToolWindow(user: RdUserModel, id: String) = properties(user).activeToolWindow.set(id)

  private fun properties(user: RdUserModel) = session.userProperties.getValue(user.userId)
}
