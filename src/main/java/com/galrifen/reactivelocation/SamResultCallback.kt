/*
 * Adapts a Kotlin function to ResultCallback, passing each delivered Result straight to that
 * function.
 */
package com.galrifen.reactivelocation

import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback

internal class SamResultCallback(private val function: (Result) -> Unit)
    : ResultCallback<Result> {
    override fun onResult(result: Result) {
        function(result)
    }
}
