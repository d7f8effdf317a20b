package com.galrifen.reactivelocation

import android.app.Activity

/**
 * Base Exception type for connection exceptions
 */
sealed class LocationConnectionException : Throwable() {
    /**
     * Tells if this enclosing exception can be solved automatically.
     * If returns true, a correct solution attempt can be performed
     * @return true if solution can be found, false otherwise
     */
    abstract fun hasSolution(): Boolean

    /**
     * This method can be called in case, when [hasSolution] returns true.
     * In this case, it tries to start a new activity for result, which tries to solve
     * the problem
     * @param activity an [Activity], which used in [Activity.startActivityForResult]
     * @param requestCode the code, which used in [Activity.startActivityForResult]
     */
    abstract fun startActivityForSolution(activity: Activity, requestCode: Int)
}
