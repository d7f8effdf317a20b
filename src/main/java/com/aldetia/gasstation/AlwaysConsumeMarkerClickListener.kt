/*
 * Consumes every marker click by returning true, so GoogleMap skips its default marker-click
 * behavior.
 */
package com.aldetia.gasstation

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

object AlwaysConsumeMarkerClickListener : GoogleMap.OnMarkerClickListener {
  override fun onMarkerClick(marker: Marker?) = true
}
