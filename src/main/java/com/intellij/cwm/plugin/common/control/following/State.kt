package com.intellij.cwm.plugin.common.control.following

enum class State { NONE, FOLLOWING, FULL_SYNC, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }

/** Marks tool window openings that following did, not the user. */
object CodeWithMeToolWindowCookie {
  var isAutoOpening = false
    private set

  fun autoOpen(open: () -> Unit) {
    isAutoOpening = true
    try {
      open()
    }
    finally {
      isAutoOpening = false
    }
  }
}
