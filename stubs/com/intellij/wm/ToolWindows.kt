// Stand-in for the host IDE's tool windows (com.intellij.openapi.wm): each shows its component in a decorator.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.toolWindow.InternalDecoratorImpl
import javax.swing.JComponent

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  private val toolWindows = HashMap<String, ToolWindow>()
  var activeToolWindowId: String? = null
    internal set

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(id: String, component: JComponent) = ToolWindow(id, component, this).also { toolWindows[id] = it }

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

class ToolWindow(val id: String, val component: JComponent, private val manager: ToolWindowManager) {
  val decorator = InternalDecoratorImpl(id, component).apply { isVisible = false }
  val isVisible get() = decorator.isVisible

  /** Shows the tool window and makes it the active one. */
  fun show() {
    decorator.isVisible = true
    decorator.parent?.revalidate()
    // Showing sets the active id here, whereas in IntelliJ show() does not activate a tool window
    // and activate() does.
    manager.activeToolWindowId = id
  }
}
