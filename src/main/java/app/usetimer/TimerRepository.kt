/*
 * Lenient JSON helpers return empty arrays or objects for missing keys. A builder helper marks
 * one-time work as expedited only on Android 12 and later, and that work runs as regular work once
 * the expedited quota is exhausted.
 */
package app.usetimer

import android.os.Build

import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy

import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.array(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

private fun JSONObject.obj(name: String): JSONObject = optJSONObject(name) ?: JSONObject()

// Null when the key is missing or holds JSON null.
private fun JSONObject.nullable(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null

/**
 * This throws if any element is not a JSON object.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun expeditedOnModernAndroid(builder: OneTimeWorkRequest.Builder): OneTimeWorkRequest.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    } else {
        builder
    }
