/*
 * Overlays a status pane and, while following or full sync is active, a coloured frame on a
 * component by placing them in its root pane's layered pane. The state property picks which pane
 * is shown. The user manager supplies the lead, the followers and the follow or sync actions. The
 * layered pane must be resolved before anything is placed. Everything added for a state is removed
 * when that state's lifetime ends.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.rd.fill2DRect
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JComponent
import javax.swing.JLayeredPane

internal class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>
) {
  private val statePane = Property<StatePane?>(null)
  private val layeredPane = Property<JLayeredPane?>(null)

  /**
   * Resuming is skipped when the chosen user is no longer among the manager's users.
   */
  private val followingStoppedPane = FollowingStoppedPane { user ->
    if (user in userManager.users) {
      userManager.startFollowing(user)
    }
  }

  /**
   * Same membership check as above before starting a full sync with that user.
   */
  private val fullSyncStoppedPane = FullSyncStoppedPane { user ->
    if (user in userManager.users) {
      startFullSync(userManager, user)
    }
  }

  private val followingPane = FollowingPane({
    userManager.stopFollowingOrSync()
  })

  /**
   * The four lines form a frame around the component, coloured with the lead's background colour.
   */
  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()

  private val fullSyncPane = FullSyncPane {
    userManager.stopFollowingOrSync()
  }

  private val followedByPane = FollowedByPane()

  /**
   * Thickness of each frame line, scaled for the screen, so 3 pixels at scale 1.
   */
  private val thickness = JBUI.scale(3)

  /**
   * The line has no content of its own and is just a rectangle filled with its background colour
   * over its whole size.
   */
  private fun createBorderLine(): JComponent = object : JComponent() {
    override fun paint(g: Graphics) {
      super.paint(g)
      (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
    }
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    // The layered pane is null when the component has no root pane, and then nothing is placed on
    // screen.
    if (layeredPane.value != UIUtil.getRootPane(component)?.layeredPane) {
      layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)
    }

    state.view(lifetime) { slt, st ->
      statePane.set(when (st) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      })
    }

    // For each resolved layered pane, each state change picks the pane to show; states without a
    // pane show nothing.
    layeredPane.view(lifetime) { layLT, layer ->
      layer?.let { l ->
        state.view(lifetime) { stLT, st ->
          val pane: StatePane? = when (st) {
            State.FOLLOWING_STOPPED -> followingStoppedPane
            State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
            State.FULL_SYNC -> fullSyncPane
            State.FOLLOWING -> followingPane
            State.FOLLOWED_BY -> followedByPane
            else -> null
          }
          pane?.let { p ->
            val view = p.view
            // Keeps the pane and the border lines aligned with the component
            val listener = object : ComponentAdapter() {
              override fun componentResized(e: ComponentEvent) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }

              override fun componentMoved(e: ComponentEvent) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }
            }
            // The first block runs when the state becomes current; the second undoes it when that
            // state's lifetime ends.
            stLT.bracket({
              // Border lines and the pane are stacked on layers starting from this index
              var layerIndex = 12
              when (st) {
                State.FULL_SYNC, State.FOLLOWING -> userManager.lead.view(stLT) { leadLT, user ->
                  user?.let { model ->
                    top.background = model.getBackgroundColor()
                    bottom.background = model.getBackgroundColor()
                    left.background = model.getBackgroundColor()
                    right.background = model.getBackgroundColor()
                    l.add(top, Integer(layerIndex))
                    // The post-increment gives top and bottom the same layer, so with the lead
                    // known: top and bottom 12, left 13, right 14, and the pane then 15; with no
                    // lead the pane goes on 12.
                    l.add(bottom, Integer(layerIndex++))
                    l.add(left, Integer(layerIndex++))
                    l.add(right, Integer(layerIndex++))
                    updateBorderBounds(component, l)
                    // The frame lines are removed when the lead changes or the state ends, before
                    // any new lead recolours and re-adds them.
                    leadLT.onTermination {
                      l.remove(top)
                      l.remove(bottom)
                      l.remove(left)
                      l.remove(right)
                    }
                  }
                }
                else -> {}
              }
              l.add(view, Integer(layerIndex++))
              // Each pane is refilled from its source whenever that source changes and then
              // repositioned, since its preferred size may change. The full sync pane has no
              // source and is placed once.
              when (p) {
                is FollowingPane -> userManager.lead.advise(stLT) {
                  p.setUser(userManager.lead.value)
                  updatePaneBounds(component, layer, view)
                }
                is FollowedByPane -> userManager.followers.advise(stLT) { _ ->
                  p.setFollowers(userManager.followers)
                  updatePaneBounds(component, layer, view)
                }
                is FollowingStoppedPane -> userForResume.advise(stLT) {
                  p.setUser(it)
                  updatePaneBounds(component, layer, view)
                }
                is FullSyncStoppedPane -> userForResume.advise(stLT) { u ->
                  p.setUser(u)
                  updatePaneBounds(component, layer, view)
                }
                is FullSyncPane -> updatePaneBounds(component, layer, view)
              }

              component.addComponentListener(listener)
            }, {
              component.removeComponentListener(listener)
              l.remove(view)
              l.repaint()
            })
          }
        }
      }
    }
  }

  /**
   * Shrinking by the thickness keeps the right and bottom lines inside the component; for a 100x50
   * component at (10,20) with thickness 3 this gives (10,20,97,47).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle = RelativeRectangle(component)
    .getRectangleOn(layer).apply {
      width -= thickness
      height -= thickness
    }


  /**
   * Anchors the pane at its preferred size to the component's bottom-right corner: with the bounds
   * above, a 40x20 pane lands at (70,50), ending at (110,70).
   */
  private fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    getBounds(component, layer).run {
      view.bounds = view.preferredSize.let {
        Rectangle(
          (maxX - it.width + thickness).toInt(),
          (maxY - it.height + thickness).toInt(),
          it.width,
          it.height
        )
      }
    }
  }

  /**
   * With the bounds above, top is (10,20,97,3), bottom (10,67,97,3), left (10,20,3,47) and right
   * (107,20,3,47).
   */
  private fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    getBounds(component, layer).run {
      top.setBounds(x, y, width, thickness)
      bottom.setBounds(x, y + height, width, thickness)
      left.setBounds(x, y, thickness, height)
      right.setBounds(x + width, y, thickness, height)
    }
  }
}
