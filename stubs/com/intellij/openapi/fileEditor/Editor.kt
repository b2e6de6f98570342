// Stand-in for the host IDE's editors (com.intellij.openapi.editor).
package com.intellij.openapi.editor

interface Editor {
  val filePath: String
}
