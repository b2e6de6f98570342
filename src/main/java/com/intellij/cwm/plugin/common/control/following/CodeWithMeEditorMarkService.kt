/*
 * Tracks how the local user is linked to others in a shared session, and marks the UI area that
 * link is about: the active tool window's decorator, or the editor tab area. Changes to users,
 * lead and followers go through checkState, which derives a State and the active flag. While
 * active, a 200 ms timer keeps choosing markedComponent again, and StatePaneController shows a
 * pane on it for FULL_SYNC, FOLLOWING or FOLLOWED_BY. When the lead stops but stays connected, a
 * stopped state is kept with userForResume set. It ends after 5 s, when the component leaves the
 * hierarchy, or when that user leaves.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

@Service(Service.Level.PROJECT)
class CodeWithMeEditorMarkService(project: Project) {
  private val userFocusManager: UserFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager: ToolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager: UserManager = UserManager.getInstance(project)
  private val cwmUserFocusHost: CWMUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl
  /**
   * Only checkState and the lead-stop branch write this state. The choice of component and of pane
   * both read it.
   */
  private val state: Property<State> = Property(State.NONE)
  private val active: Property<Boolean> = Property(false)

  private var activeComponentUpdater: Timer? = null

  private val markedComponent: Property<JComponent?> = Property(null)

  private val statePaneController: StatePaneController

  init {
    // True while there is at least one user in the session
    val start = Property(false)
    val projectLifetime = project.lifetime
    userManager.users.advise(projectLifetime) {
      start.set(userManager.users.isNotEmpty())
    }

    val userForResume: Property<RdUserModel?> = Property(null)

    // The lambda takes the border thickness from the current editor window's tabs. It falls back
    // to one scaled pixel when there is no window or the tabs are not a JBTabsImpl.
    statePaneController = StatePaneController(
      userManager,
      state,
      {
        var borderThickness = JBUI.scale(1)
        fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs?.let {
          if (it is JBTabsImpl) {
            borderThickness = it.borderThickness
          }
        }
        borderThickness
      },
      userForResume
    )

    // The view's lifetime ends when the last user leaves, which drops every subscription made
    // below. They are made again when a user appears.
    start.view(projectLifetime) { lifetime, started ->
      if (!started) return@view

      userManager.followers.advise(lifetime) {
        checkState()
      }

      // Each lead change calls next(), which ends the lifetime from the previous change. So any
      // new lead event tears down a stopped pane that is still showing.
      val leadSLT = SequentialLifetimes(lifetime)
      userManager.lead.adviseWithPrev(lifetime) { maybePrev, curr ->
        val leadLifetime = leadSLT.next()
        val prev = maybePrev.asNullable
        // The lead stopped while still connected: mark the component as stopped
        if (curr == null && prev != null && userManager.users.contains(prev)) {
          val component = markedComponent.value
          if (component != null) {
            if (userManager.followers.contains(prev)) {
              state.set(State.FULL_SYNC_STOPPED)
            }
            else {
              state.set(State.FOLLOWING_STOPPED)
            }
            userForResume.set(prev)
            // When the timer fires, or the listeners below fire, the current lead lifetime ends.
            // That runs the cleanup registered just after.
            val timer = Timer(5000) { leadSLT.terminateCurrent() }
            val ancestorListener = object : AncestorListener {
              override fun ancestorAdded(event: AncestorEvent) {}

              override fun ancestorRemoved(event: AncestorEvent) {
                leadSLT.terminateCurrent()
              }

              override fun ancestorMoved(event: AncestorEvent) {}
            }
            component.addAncestorListener(ancestorListener)
            leadLifetime.onTermination {
              component.removeAncestorListener(ancestorListener)
              timer.stop()
              // Passing clear=true is needed here, since checkState otherwise keeps a stopped
              // state forever.
              checkState(true)
              userForResume.set(null)
            }
            // This pane is started here, because the markedComponent view below starts none for
            // stopped states.
            statePaneController.start(component, leadLifetime)
            timer.start()
            userManager.users.adviseAddRemove(leadLifetime) { addRemove, _, user ->
              if (addRemove == AddRemove.Remove && user == prev) {
                leadSLT.terminateCurrent()
              }
            }
            // Returning skips the immediate checkState(true), so the stopped state lasts until the
            // lifetime ends.
            return@adviseWithPrev
          }
        }
        checkState(true)
      }

      // When active turns false, the previous lifetime ends. That stops the timer and clears
      // markedComponent, which ends any pane bound to it.
      active.view(lifetime) { activeLT, value ->
        if (value) {
          // Periodically refresh the marked component while active
          activeComponentUpdater = Timer(200) {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }
          activeComponentUpdater?.start()
          activeLT.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }

        // A new component or state ends the previous lifetime, and with it the earlier pane.
        markedComponent.view(activeLT) { compLT, comp ->
          if (comp != null) {
            state.view(compLT) { slt, st ->
              when (st) {
                State.FULL_SYNC,
                State.FOLLOWING,
                State.FOLLOWED_BY -> statePaneController.start(comp, slt)
                else -> {}
              }
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // A tool window wins over the editor. For example, if the lead has a tool window active while
    // following, its decorator is marked rather than the editor.
    markedComponent.set(getToolWindowComponent() ?: getEditorComponent())
  }

  private fun getEditorComponent(): JComponent? {
    val selectedEditor = fileEditorManager.getSelectedEditor()

    val currentEditor =
      if (selectedEditor is TextEditor) {
        selectedEditor.editor
      } else {
        null
      }

    // Example: in FOLLOWING, when the selected editor is not the lead's, every open text editor is
    // scanned and the first one the lead is in is used.
    val activeEditor =
      if (isSelectedEditorActive()) {
        currentEditor
      } else if (currentEditor != null) {
        // if selected editor is followed
        if (cwmUserFocusHost.isLeadEditor(currentEditor)) {
          currentEditor
        }
        else {
          // Find another active editor
          fileEditorManager.allEditors
            .filterIsInstance<TextEditor>()
            .map { it.editor }
            .filter { cwmUserFocusHost.isLeadEditor(it) }
            .firstOrNull()
        }
      } else {
        null
      }

    if (activeEditor == null) return null

    if (activeEditor !is EditorEx) return null

    // The result is the parent of the JBEditorTabs holding the editor's scroll pane, so the whole
    // tab area is marked rather than the text alone.
    return ComponentUtil.getParentOfType(JBEditorTabs::class.java, activeEditor.scrollPane)?.parent as? JComponent
  }

  /**
   * In these states the local user's own selection counts. In FOLLOWING and FULL_SYNC it is the
   * lead's editor.
   */
  private fun isSelectedEditorActive(): Boolean {
    return when(state.value) {
      State.FULL_SYNC_STOPPED,
      State.FOLLOWING_STOPPED,
      State.FOLLOWED_BY -> true
      else -> false
    }
  }

  private fun getToolWindowComponent(): JComponent? {
    // When leading or stopped, the local user's active tool window is used. When following, the
    // lead's is used. NONE gives no tool window.
    val id = when(state.value) {
      State.FOLLOWING_STOPPED,
      State.FULL_SYNC_STOPPED,
      State.FOLLOWED_BY -> {
        userFocusManager.getCurrentActiveToolWindowId()
      }
      State.FOLLOWING, State.FULL_SYNC -> cwmUserFocusHost.getLeadActiveToolWindowId()
      else -> null
    }

    val toolWindow = id?.let {
      toolWindowManager.getToolWindow(it)
    } ?: return null

    // A hidden tool window is shown only while following or in full sync. In FOLLOWED_BY or the
    // stopped states, its decorator is still returned even when hidden.
    if (toolWindow.isVisible.not()) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
    }

    // This gives null when the component's parent is not an InternalDecoratorImpl, so the editor
    // is then tried.
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  private fun checkState(clear: Boolean = false) {
    // Both stopped states stay put unless the call passes clear.
    if (state.value == State.FOLLOWING_STOPPED) {
      if (!clear) return
    } else if (state.value == State.FULL_SYNC_STOPPED) {
      if (!clear) return
    }
    if (userManager.users.size <= 0) {
      state.set(State.NONE)
    } else {
      // Example: with users present and no lead, a non-empty follower set gives FOLLOWED_BY and an
      // empty one gives NONE. With a lead in full sync, it gives FULL_SYNC.
      val lead = userManager.lead.value
      if (lead != null) {
        state.set(
          if (userManager.isFullSyncWith(lead))
            State.FULL_SYNC
          else
            State.FOLLOWING)
      } else {
        state.set(
          if (userManager.followers.isEmpty())
            State.NONE // No follower and no lead
          else
            State.FOLLOWED_BY) // Followed by someone
      }
    }

    // Stopped states also count as active, so the component keeps being refreshed while the
    // stopped pane is shown.
    active.set(state.value != State.NONE)
  }

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService {
      return project.service<CodeWithMeEditorMarkService>()
    }
  }
}
