// Stand-in for the host IDE's editor internals (com.intellij.openapi.editor.ex).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JScrollPane

interface EditorEx : Editor {
  val scrollPane: JScrollPane
}
