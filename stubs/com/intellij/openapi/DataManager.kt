// Stand-in for the host IDE's data contexts (com.intellij.ide).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component

class DataManager private constructor() {
  /**
   * The context here only carries the component; IntelliJ's data context also resolves data keys
   * through the component hierarchy.
   */
  fun getDataContext(component: Component?) = DataContext(component)

  companion object {
    private val instance = DataManager()

    fun getInstance() = instance
  }
}
