// Stand-in for the host IDE's painting helpers (com.intellij.openapi.rd).
package com.intellij.openapi.rd

import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

fun Graphics2D.fill2DRect(rect: Rectangle, color: Color) {
  this.color = color
  fill(rect)
}
