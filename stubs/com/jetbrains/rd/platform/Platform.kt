// Stand-in for the host platform's reactive helpers (com.jetbrains.rd.platform.util): only what the plug-in calls.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

/** Ends when the project is disposed. */
val Project.lifetime: Lifetime
  get() = projectLifetime
