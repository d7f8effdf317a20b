/*
 * Shadows Resources.getIdentifier in Robolectric so that names with a leading "@" resolve. It then
 * defers to the real method.
 */
package com.aldetia.gasstation

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Host gap: Android's resource-name parser drops a leading "@" ("@drawable/x" names drawable x), the
 * host's port of it does not, so getIdentifier gave 0 for the app's bundled logos and placeholder.
 * Registered for every test and the start command in robolectric.properties.
 */
@Implements(Resources::class)
class AtNameResources : ShadowResources() {
    @field:RealObject private lateinit var res: Resources
    @Implementation
    fun getIdentifier(name: String, type: String?, pkg: String?) = reflector(Real::class.java, res).getIdentifier(name.removePrefix("@"), type, pkg)
    @ForType(Resources::class)
    interface Real { @Direct fun getIdentifier(name: String, type: String?, pkg: String?): Int }
}
