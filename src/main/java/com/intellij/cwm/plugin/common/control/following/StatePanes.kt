/*
 * Builds the small Swing panes that report the following state. Each pane is a panel whose first
 * child is a label holding the text, followed by borderless buttons that act as links. Texts come
 * from the message bundle with a user's name filled in, and the buttons only call the lambdas
 * passed in, so the panes hold no following logic. The stopped panes remember the last user given
 * to setUser, so Resume can hand that user back.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle.message
import com.jetbrains.codeWithMe.model.RdUserModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A small pane at the lower right of the marked component that tells the following state. */
abstract class StatePane {
  /**
   * The label is added before any link, so it is always the panel's component 0. Tests find a pane
   * by that label's text.
   */
  protected val label = JLabel()
  val view: JComponent = JPanel().apply { add(label) }

  protected fun addLink(text: String, action: () -> Unit) {
    view.add(JButton(text).apply {
      // With no border and no fill, the button looks like a text link.
      isBorderPainted = false
      isContentAreaFilled = false
      addActionListener { action() }
    })
  }
}

class FollowingPane(onStop: () -> Unit) : StatePane() {
  init {
    addLink(message("pane.stop"), onStop)
  }

  fun setUser(user: RdUserModel?) {
    // With a null user, the name is filled in as an empty string, not as "null".
    label.text = message("pane.following", user?.name.orEmpty())
  }
}

class FullSyncPane(onStop: () -> Unit) : StatePane() {
  init {
    label.text = message("pane.full.sync")
    addLink(message("pane.stop"), onStop)
  }
}

class FollowedByPane : StatePane() {
  fun setFollowers(followers: List<RdUserModel>) {
    // Names are joined with a comma and a space, e.g. Alice and Bob give "Alice, Bob". An empty
    // list leaves the name part empty.
    label.text = message("pane.followed.by", followers.joinToString { it.name })
  }
}

/**
 * textKey selects the message, which takes the user's name as its only argument.
 */
abstract class StoppedPane(private val textKey: String, onResume: (RdUserModel) -> Unit) : StatePane() {
  private var user: RdUserModel? = null

  init {
    // Until setUser is given a non-null user, Resume does nothing.
    addLink(message("pane.resume")) { user?.let(onResume) }
  }

  fun setUser(user: RdUserModel?) {
    this.user = user
    label.text = message(textKey, user?.name.orEmpty())
  }
}

class FollowingStoppedPane(onResume: (RdUserModel) -> Unit) : StoppedPane("pane.following.stopped", onResume)

class FullSyncStoppedPane(onResume: (RdUserModel) -> Unit) : StoppedPane("pane.full.sync.stopped", onResume)
