// Stand-in for the host IDE's editor area (com.intellij.openapi.fileEditor.impl): one editor window whose tabs hold
// each open file's editor in its scroll pane.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.ui.tabs.impl.JBEditorTabs
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

@Service(Service.Level.PROJECT)
class FileEditorManagerImpl : FileEditorManager() {
  /**
   * Holds a single editor window, whereas IntelliJ's splitters can hold several split editor
   * windows.
   */
  val splitters = EditorsSplitters()
  override val allEditors = ArrayList<FileEditor>()
  private val tabs get() = splitters.currentWindow.tabbedPane.tabs

  override fun getSelectedEditor(): FileEditor? = allEditors.find { it.component == tabs.selectedComponent }

  override fun openFile(file: String) {
    val editor = allEditors.find { it.file == file } ?: TextEditorImpl(file).also {
      allEditors.add(it)
      tabs.addTab(file.substringAfterLast('/'), it.component)
    }
    tabs.selectedComponent = editor.component
  }
}

class EditorsSplitters : JPanel(BorderLayout()) {
  val currentWindow = EditorWindow().also { add(it.panel) }
}

class EditorWindow {
  val tabbedPane = EditorTabbedContainer()
  val panel = JPanel(BorderLayout()).apply { add(tabbedPane.tabs) }
}

class EditorTabbedContainer {
  val tabs = JBEditorTabs()
}

private class TextEditorImpl(override val file: String) : TextEditor {
  override val editor = object : EditorEx {
    override val filePath = file
    // The text area shows only a comment line naming the path, not the file's contents as
    // IntelliJ's text editor does.
    override val scrollPane = JScrollPane(JTextArea("// $file"))
  }
  override val component get() = editor.scrollPane
}
