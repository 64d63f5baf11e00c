/*
 * Pairs a request path and JSON body with an ifMatch version number.
 */
package app.usetimer

import org.json.JSONObject

internal data class ReviewRequest(
    val path: String,
    val body: JSONObject,
    val ifMatch: Long,
)
