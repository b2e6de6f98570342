// Stand-in for the host platform's usage statistics (com.jetbrains.rd.platform.codeWithMe.statistics):
// each event is logged with its user and sent nowhere.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.RdUserModel

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    private val logger = Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java)

    private fun log(event: String, user: RdUserModel) = logger.info("$event: ${user.userId.clientIdValue}")

    fun onCircleLeftClickStart(user: RdUserModel) = log("circle.left.click.start", user)

    fun onCircleLeftClickStop(user: RdUserModel) = log("circle.left.click.stop", user)

    fun onCircleRightClick(user: RdUserModel) = log("circle.right.click", user)
  }
}
