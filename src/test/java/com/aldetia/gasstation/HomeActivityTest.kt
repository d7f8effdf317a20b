/*
 * Launches the home activity under Robolectric and checks its title and that its three image tiles
 * and the add-location button are in the layout.
 */
package com.aldetia.gasstation

import android.widget.ImageView
import android.support.design.widget.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun launcherShowsHomeScreen() {
        // setup() takes the activity through create, start, resume and visible, so the layout is
        // inflated before the lookups below.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Idling the main looper runs tasks posted during startup before the title is read.
        ShadowLooper.idleMainLooper()
        assertEquals("Gas Station", activity.title)
        assertNotNull(activity.findViewById<ImageView>(R.id.imgOilPrice))
        assertNotNull(activity.findViewById<ImageView>(R.id.imgFindPlace))
        assertNotNull(activity.findViewById<ImageView>(R.id.imgRelatePlace))
        assertNotNull(activity.findViewById<FloatingActionButton>(R.id.addLocationActionButton))
    }
}
