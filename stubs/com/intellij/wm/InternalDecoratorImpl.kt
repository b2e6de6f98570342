// Stand-in for the host IDE's tool window decorator (com.intellij.toolWindow).
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class InternalDecoratorImpl(title: String, component: JComponent) : JPanel(BorderLayout()) {
  init {
    add(JLabel(title), BorderLayout.NORTH)
    add(component)
  }
}
