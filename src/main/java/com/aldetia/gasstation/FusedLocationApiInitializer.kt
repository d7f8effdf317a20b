/*
 * Factory function that builds a new FusedLocationApiProvider on each invocation.
 */
package com.aldetia.gasstation

import com.galrifen.reactivelocation.FusedLocationApiProvider

object FusedLocationApiInitializer : () -> FusedLocationApiProvider {
  override fun invoke() = FusedLocationApiProvider()
}
