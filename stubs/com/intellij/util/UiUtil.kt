// Stand-in for the host IDE's UI helpers (com.intellij.util.ui): no HiDPI scaling here.
package com.intellij.util.ui

import java.awt.Component
import javax.swing.JRootPane
import javax.swing.SwingUtilities

object JBUI {
  fun scale(i: Int) = i
}

object UIUtil {
  fun getRootPane(component: Component?): JRootPane? = component?.let(SwingUtilities::getRootPane)
}
