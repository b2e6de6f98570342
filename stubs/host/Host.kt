// Stand-in for the host IDE's part in starting the plug-in: it opens a project window, creates the plug-in's
// services through its descriptor, lets two participants join, and calls the user circle functions as the
// host's toolbar would.
package host

import com.intellij.cwm.plugin.common.control.circleShowUserGroupPopup
import com.intellij.cwm.plugin.common.control.createMoreUsersIconText
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getCircleTooltipText
import com.intellij.cwm.plugin.common.control.getUserCountForUserPane
import com.intellij.cwm.plugin.common.control.getUsersForCirclePanel
import com.intellij.cwm.plugin.common.control.showMakeEveryoneFollowYouPopup
import com.intellij.cwm.plugin.common.control.toggleCircleFollowState
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime
import java.awt.BorderLayout
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/** A project window: the editor tabs with [files] open, and the "Project" tool window, hidden. */
fun openProjectWindow(project: Project, files: List<String>): JFrame {
  val editors = FileEditorManager.getInstance(project) as FileEditorManagerImpl
  files.forEach(editors::openFile)
  val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow("Project", JScrollPane(JList(files.toTypedArray())))
  return JFrame(project.name).apply {
    add(editors.splitters)
    add(toolWindow.decorator, BorderLayout.WEST)
    setSize(1000, 650)
    isVisible = true
  }
}

fun main() = SwingUtilities.invokeLater {
  val project = Project("demo")
  val files = listOf("src/Main.kt", "src/Session.kt", "README.md")
  val frame = openProjectWindow(project, files)
  frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
  // Creates every service the plug-in descriptor declares right away, so their constructors run
  // before the toolbar is built. IntelliJ creates project services lazily, on first request.
  Project.descriptorServices.keys.forEach { project.getService(Class.forName(it)) }
  val userManager = UserManager.getInstance(project)

  val toolbar = JPanel()
  val circles = JPanel()
  toolbar.add(circles)
  var visibleUsers = listOf<RdUserModel>()
  fun showCircles() {
    circles.removeAll()
    visibleUsers = getUsersForCirclePanel(visibleUsers, userManager)
    for (user in visibleUsers) {
      circles.add(JLabel(" ${user.name} ").apply {
        isOpaque = true
        background = user.getBackgroundColor()
        toolTipText = getCircleTooltipText(userManager.lead.value, user)
        addMouseListener(object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) {
            if (SwingUtilities.isRightMouseButton(e)) circleShowUserGroupPopup(project, user, RelativePoint(this@apply, e.point))
            else toggleCircleFollowState(project, user)
          }
        })
      })
    }
    val moreUsers = getUserCountForUserPane(userManager) - visibleUsers.size
    if (moreUsers > 0) circles.add(JLabel("+" + createMoreUsersIconText(moreUsers)))
    circles.revalidate()
    circles.repaint()
  }
  userManager.users.advise(project.lifetime) { showCircles() }
  userManager.lead.advise(project.lifetime) { showCircles() }

  toolbar.add(JButton("Ask everyone to follow").apply {
    addActionListener { showMakeEveryoneFollowYouPopup(project, RelativePoint(this, Point(0, height))) }
  })
  val participants = SessionParticipants(project)
  participants.join("Me", isMe = true)
  for ((i, user) in listOf(participants.join("Alice", isHost = true), participants.join("Bob")).withIndex()) {
    var file = i
    participants.openFile(user, files[file])
    toolbar.add(JButton("${user.name}: next file").apply {
      addActionListener { participants.openFile(user, files[++file % files.size]) }
    })
    toolbar.add(JButton("${user.name}: tool window").apply { addActionListener { participants.openToolWindow(user, "Project") } })
  }
  frame.add(toolbar, BorderLayout.NORTH)
  frame.validate()
}
