// Stand-in for the reactive library's properties and lists (com.jetbrains.rd.util.reactive): only what the plug-in calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes

/** Handlers that stay until the lifetime they were advised with ends. */
class Handlers<E> {
  private val handlers = ArrayList<(E) -> Unit>()

  fun add(lifetime: Lifetime, handler: (E) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  fun fire(event: E) = handlers.toList().forEach { if (it in handlers) it(event) }
}

interface IPropertyView<out T> {
  val value: T
  /** Calls [handler] with the current value at once and then on every change. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)

  /** Gives each value a lifetime of its own that ends when the value changes or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val values = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(values.next(), it) }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) {
    value = newValue
  }
}

class Property<T>(initial: T) : IProperty<T> {
  private val changes = Handlers<T>()
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.add(lifetime, handler)
    handler(value)
  }
}

/** An optional value: [asNullable] is null when there is none. */
class Maybe<out T>(val asNullable: T?)

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (Maybe<T>, T) -> Unit) {
  var prev = Maybe<T>(null)
  advise(lifetime) {
    handler(prev, it)
    prev = Maybe(it)
  }
}

/** Sets the value and puts the previous one back when [lifetime] ends. */
fun <T> IProperty<T>.setValue(lifetime: Lifetime, newValue: T) {
  val old = value
  set(newValue)
  lifetime.onTermination { set(old) }
}

enum class AddRemove { Add, Remove }

interface IViewableList<T> : List<T> {
  class Event<T>(val kind: AddRemove, val index: Int, val item: T)

  /** Replays the current items as additions, then reports each addition and removal; a replacement is both. */
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit)

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) =
    advise(lifetime) { handler(it.kind, it.index, it.item) }
}

class ViewableList<T> : AbstractMutableList<T>(), IViewableList<T> {
  private val items = ArrayList<T>()
  private val changes = Handlers<IViewableList.Event<T>>()

  override val size get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changes.fire(IViewableList.Event(AddRemove.Add, index, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also {
    changes.fire(IViewableList.Event(AddRemove.Remove, index, it))
  }

  /**
   * A replacement fires a Remove and then an Add here, whereas the rd library's ViewableList
   * reports a single Update event.
   */
  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.add(lifetime, handler)
    items.toList().forEachIndexed { i, item -> handler(IViewableList.Event(AddRemove.Add, i, item)) }
  }
}

/** Fires [handler] on the first event only. */
fun <T> IViewableList<T>.adviseOnce(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
  val once = lifetime.createNested()
  advise(once) {
    if (once.isAlive) {
      once.terminate()
      handler(it)
    }
  }
}

/** Keeps [target] equal to this list with each item mapped. */
fun <T, R> IViewableList<T>.flowInto(lifetime: Lifetime, target: MutableList<R>, map: (T) -> R) =
  adviseAddRemove(lifetime) { kind, index, item ->
    if (kind == AddRemove.Add) target.add(index, map(item)) else target.removeAt(index)
  }
