// Stand-in for the host IDE's actions (com.intellij.openapi.actionSystem).
package com.intellij.openapi.actionSystem

import java.awt.Component

abstract class AnAction(val text: String) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val dataContext: DataContext)

/** What an action is performed on: here, the component it was invoked from. */
class DataContext(val component: Component?)

abstract class ActionGroup {
  abstract fun getChildren(): List<AnAction>
}

class DefaultActionGroup(private val actions: List<AnAction>) : ActionGroup() {
  override fun getChildren() = actions
}
