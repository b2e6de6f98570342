/*
 * Gives each test a new project window with three participants joined and files open. It also
 * provides helpers to run code on the Swing event thread, wait for UI state, and capture log
 * output. Setup and teardown run on the event thread. Test bodies then call edt for each step and
 * waitFor between steps, because the session's listeners and UI updates run later on that thread.
 */
package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import host.SessionParticipants
import host.openProjectWindow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.swing.JFrame
import javax.swing.SwingUtilities

/** A project window as the host opens it, with this IDE's user, the host Alice and the guest Bob in its session. */
abstract class SessionFixture {
  val project = Project("test")
  val participants = SessionParticipants(project)
  lateinit var frame: JFrame
  lateinit var me: RdUserModel
  lateinit var alice: RdUserModel
  lateinit var bob: RdUserModel
  val userManager get() = UserManager.getInstance(project)
  val selectedFile get() = FileEditorManager.getInstance(project).getSelectedEditor()?.file

  @BeforeEach
  fun open() = edt {
    frame = openProjectWindow(project, listOf("a.kt"))
    // Join order matters: me first, then Alice as host, then Bob. Tests rely on it, e.g. for the
    // followers text "Alice, Bob".
    me = participants.join("Me", isMe = true)
    alice = participants.join("Alice", isHost = true)
    bob = participants.join("Bob")
    // Alice's b.kt and Bob's c.kt both differ from the window's a.kt, so a jump or a follow shows
    // in the selected file.
    participants.openFile(alice, "b.kt")
    participants.openFile(bob, "c.kt")
    // Called last, so the user manager exists before the first test step.
    UserManager.getInstance(project)
  }

  @AfterEach
  fun close() = edt {
    frame.dispose()
    project.dispose()
  }

  /**
   * invokeAndWait blocks until the block has run and cannot be called from the event thread
   * itself. Neither edt nor waitFor may be called inside an edt block.
   */
  fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

  /** Waits up to five seconds for the condition, checked on the event thread. */
  fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    var met = false
    while (!met) {
      // Once five seconds have passed, check throws IllegalStateException with "timed out". A
      // condition met on the third poll returns after about 150 ms.
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(50)
      // The condition is evaluated on the event thread, so it sees the UI between events.
      edt { met = condition() }
    }
  }

  /** The messages logged for [owner] at [level] or above while [block] runs. */
  fun logged(owner: Class<*>, level: Level = Level.INFO, block: () -> Unit): List<String> {
    val messages = ArrayList<String>()
    val handler = object : Handler() {
      // Only the message text is kept, not the level or the parameters.
      override fun publish(record: LogRecord) { messages.add(record.message) }
      override fun flush() {}
      override fun close() {}
    }
    // The JDK logger named after the class gets the level and the handler. The handler is removed
    // even if block throws.
    val logger = Logger.getLogger(owner.name).apply { this.level = level; addHandler(handler) }
    try {
      block()
    }
    finally {
      logger.removeHandler(handler)
    }
    return messages
  }
}
