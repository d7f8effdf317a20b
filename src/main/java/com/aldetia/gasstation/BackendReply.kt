/*
 * Parses a response body into the backend's reply, so a failed parse looks like any other refusal.
 */
package com.aldetia.gasstation

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The backend's answer {"success": bool, "data": ..., "desc": string} read from [body]. A body that is
 * not such an answer reads as a refusal whose "desc" says why, so callers show it like any refusal.
 */
internal fun backendReply(body: String): JSONObject = try {
    // A refusal with an empty "data" ("[]" or "{}") carries its reason in "desc".
    JSONObject(body).apply { if (!getBoolean("success") && get("data").toString().length == 2) getString("desc") }
} catch (e: JSONException) {
    // A parse failure, a missing "success" or a refusal with empty data but no "desc" all land
    // here. An HTML page, for one, yields desc "Error\n " followed by the parser's message.
    JSONObject().put("success", false).put("data", JSONArray()).put("desc", "Error\n " + e.message)
}
