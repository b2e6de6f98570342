// Stand-in for the host IDE's application (com.intellij.openapi.application).
package com.intellij.openapi.application

import java.awt.GraphicsEnvironment

object ApplicationManager {
  fun getApplication() = Application
}

object Application {
  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()
}
