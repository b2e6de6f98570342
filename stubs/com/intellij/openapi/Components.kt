// Stand-in for the host IDE's service access (com.intellij.openapi.components).
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

/** Marks a light service, created by its class without a descriptor entry. */
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}
