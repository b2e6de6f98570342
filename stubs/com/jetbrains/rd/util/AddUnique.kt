// Stand-in for the reactive library's collection helpers (com.jetbrains.rd.util): only what the plug-in calls.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Adds [value], which must not be there yet, and removes it when [lifetime] ends. */
fun <T> MutableList<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "$value is already in the list" }
  lifetime.bracket({ add(value) }, { remove(value) })
}
