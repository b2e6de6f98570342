// Stand-in for the reactive library's lifetimes (com.jetbrains.rd.util.lifetime): only what the plug-in calls.
package com.jetbrains.rd.util.lifetime

/** A span of time; terminating it runs its termination actions once, newest first. */
class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions.add(action) else action()
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = isAlive.also { if (it) actions.add(action) }

  fun bracket(opening: () -> Unit, closing: () -> Unit) {
    if (!isAlive) return
    opening()
    onTermination(closing)
  }

  /** A lifetime that ends with this one, or earlier when terminated itself. */
  fun createNested(): Lifetime = Lifetime().also { child -> onTermination(child::terminate) }

  fun terminate() {
    if (!isAlive) return
    isAlive = false
    while (actions.isNotEmpty()) actions.removeAt(actions.size - 1)()
  }
}

/** Nested lifetimes one after another: starting the next ends the previous one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: Lifetime? = null

  fun next(): Lifetime {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
  }
}
