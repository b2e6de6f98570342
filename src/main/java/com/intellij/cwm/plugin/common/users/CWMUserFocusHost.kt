/*
 * Answers questions about the current lead's focus by reading the lead's shared properties from
 * UserManager on every call, so nothing is cached. With no lead, or a lead without properties, no
 * editor counts as the lead's and the tool window id is null.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Where the lead's focus is: the file they have open, or their active tool window. */
@Service(Service.Level.PROJECT)
class CWMUserFocusHost(private val project: Project) {
  private fun leadProperties() = UserManager.getInstance(project).run { lead.value?.let { getUserProperties(it) } }

  /**
   * Compares the lead's open file path with the editor's path as plain strings.
   */
  fun isLeadEditor(editor: Editor): Boolean = leadProperties()?.openFile?.value == editor.filePath

  fun getLeadActiveToolWindowId(): String? = leadProperties()?.activeToolWindow?.value

  companion object {
    fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }
}
