// Stand-in for the host IDE's file editors (com.intellij.openapi.fileEditor): files are named by their paths.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface FileEditor {
  val file: String
  val component: JComponent
}

interface TextEditor : FileEditor {
  val editor: Editor
}

abstract class FileEditorManager {
  abstract val allEditors: List<FileEditor>

  abstract fun getSelectedEditor(): FileEditor?

  /** Opens [file] as the selected tab, in a new one unless it is open already. */
  abstract fun openFile(file: String)

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service<FileEditorManagerImpl>()
  }
}
