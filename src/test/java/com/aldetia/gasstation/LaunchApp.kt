/*
 * Builds whichever activity the manifest names as launcher, then walks its window's view tree and
 * prints one line for each visible view that has a resource id or text, indented by its depth in
 * the tree.
 */
package com.aldetia.gasstation

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: starts the stub backend, launches the manifest's launcher activity under
 * Robolectric and prints what the screen shows. Not a test (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        println("stub backend on port ${TestBackend.server.port()}")
        val context = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage answers null when no activity is declared as launcher; the !!
        // turns that into a failure.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val name = launcher.component!!.className
        // A copy of the launcher intent is handed over, so the activity sees it as the intent it
        // was started with.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent(launcher)).setup().get()
        waitUntil { true }
        println("launched $name, title \"${activity.title}\"")
        printTree(activity.window.decorView, "")
    }

    private fun printTree(view: View, indent: String) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Ids of zero or less are never resolved; runCatching covers ids with no resource entry,
        // and such views print without a #name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        if (id != null || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        // Every visible ViewGroup is descended, even when it printed nothing itself, with two more
        // spaces of indent per level.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTree(view.getChildAt(it), "$indent  ") }
    }
}
