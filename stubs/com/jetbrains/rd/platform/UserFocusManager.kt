// Stand-in for the host platform's focus tracking (com.jetbrains.rd.platform.codeWithMe.focus).
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

@Service(Service.Level.PROJECT)
class UserFocusManager(private val project: Project) {
  /** The id of this IDE's active tool window. */
  fun getCurrentActiveToolWindowId(): String? = ToolWindowManager.getInstance(project).activeToolWindowId

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
