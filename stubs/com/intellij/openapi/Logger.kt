// Stand-in for the host IDE's logger (com.intellij.openapi.diagnostic), over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)

  fun info(message: String, t: Throwable? = null) = logger.log(Level.INFO, message, t)

  fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)

  companion object {
    // Uses the bare class name as the category, whereas IntelliJ's Logger.getInstance(Class)
    // prefixes the name with #.
    fun getInstance(owner: Class<*>) = Logger(java.util.logging.Logger.getLogger(owner.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
