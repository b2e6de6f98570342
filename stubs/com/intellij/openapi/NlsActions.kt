// Stand-in for the host IDE's localization annotations (com.intellij.openapi.util).
package com.intellij.openapi.util

object NlsActions {
  annotation class ActionText
}
