/*
 * Lists the following states a pane can show. autoOpen marks tool window openings made by
 * following and simply runs the given lambda at once.
 */
package com.intellij.cwm.plugin.common.control.following

enum class State { NONE, FOLLOWING, FULL_SYNC, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }

/** Tool window openings that following does, not the user. */
object CodeWithMeToolWindowCookie {
  fun autoOpen(open: () -> Unit) = open()
}
