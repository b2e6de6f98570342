// Stand-in for the host platform's lifetimed services (com.jetbrains.rd.platform.util.idea).
package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.Lifetime

/** A service whose lifetime the project ends when it is disposed. */
abstract class LifetimedService {
  val serviceLifetime = Lifetime()
}
