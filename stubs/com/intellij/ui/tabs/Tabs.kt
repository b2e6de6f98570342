// Stand-in for the host IDE's tabs (com.intellij.ui.tabs.impl), over a Swing tabbed pane.
package com.intellij.ui.tabs.impl

import javax.swing.JTabbedPane

open class JBTabsImpl : JTabbedPane() {
  val borderThickness = 1
}

class JBEditorTabs : JBTabsImpl()
