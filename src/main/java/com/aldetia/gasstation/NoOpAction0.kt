/*
 * Rx Action0 whose call does nothing, for places that require a callback.
 */
package com.aldetia.gasstation

import rx.functions.Action0

object NoOpAction0 : Action0 {
  override fun call() {}
}
