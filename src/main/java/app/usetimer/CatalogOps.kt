/*
 * Builds JSON bodies for creating and editing clients, projects and tags, and picks the
 * archive-or-restore action for an item. Both builders trim the name and require a known resource
 * and a valid name, throwing IllegalArgumentException otherwise. Only projects also validate the
 * colour and carry client, colour and billable fields. createBody always sends those project
 * fields, while editBody sends each one only when it differs from the existing item.
 */
package app.usetimer

import org.json.JSONObject

/**
 * Pure clients/projects/tags catalog rules:
 * name and colour validation, the client_id tri-state, and minimal edit
 * patches. A blank client id means "no client".
 */
object CatalogOps {
    /**
     * Regex.matches needs the whole string to match, so only a hash followed by exactly six hex
     * digits passes.
     */
    private val colour = Regex("#[0-9a-fA-F]{6}")
    private val resources = setOf("clients", "projects", "tags")

    /**
     * Counts code points, so an emoji made of a surrogate pair counts as one of the 200; NUL, tab,
     * CR and LF are rejected.
     */
    private fun validName(name: String) =
        name.codePointCount(0, name.length) in 1..200 &&
            name.none { it == '\u0000' || it == '\n' || it == '\r' || it == '\t' }

    /** Create bodies; names are capped at 200 characters. */
    fun createBody(
        resource: String,
        name: String,
        clientId: String?,
        color: String,
        billable: Boolean
    ): JSONObject {
        val clean = name.trim()
        require(resource in resources && validName(clean)) {
            tr("הזן שם באורך 1 עד 200 תווים", "Enter a name of 1 to 200 characters")
        }
        val body = JSONObject().put("name", clean)
        if (resource == "projects") {
            require(color.isEmpty() || colour.matches(color)) {
                tr("הצבע חייב להיות בתבנית \u200e#RRGGBB", "The color must use the #RRGGBB format")
            }
            body.put("client_id", clientId?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            if (color.isNotEmpty()) body.put("color", color)
            body.put("billable_default", billable)
        }
        return body
    }

    /** Minimal patch: only changed fields; client_id only when changed. */
    fun editBody(
        resource: String,
        item: JSONObject,
        name: String,
        clientId: String?,
        color: String,
        billable: Boolean
    ): JSONObject {
        val clean = name.trim()
        require(resource in resources && validName(clean)) {
            tr("הזן שם באורך 1 עד 200 תווים", "Enter a name of 1 to 200 characters")
        }
        val body = JSONObject()
        if (clean != item.optString("name")) body.put("name", clean)
        if (resource == "projects") {
            require(color.isEmpty() || colour.matches(color)) {
                tr("הצבע חייב להיות בתבנית \u200e#RRGGBB", "The color must use the #RRGGBB format")
            }
            val newClient = clientId?.takeIf { it.isNotBlank() }
            // A missing, JSON null or empty client_id all read as null, so clearing an
            // already-empty client sends no client_id.
            val current = if (item.isNull("client_id")) null else item.optString("client_id").ifEmpty { null }
            if (newClient != current) {
                body.put("client_id", newClient ?: JSONObject.NULL)
            }
            if (color.isNotEmpty() && color != item.optString("color")) {
                body.put("color", color)
            }
            if (billable != item.optBoolean("billable_default")) {
                body.put("billable_default", billable)
            }
        }
        return body
    }

    /** Requires a known id and a version of at least 1. */
    fun archiveAction(item: JSONObject): String? {
        val id = item.optString("id")
        val version = item.optLong("version")
        if (id.isBlank() || version < 1) return null
        // An item without an active field counts as active and so gets archive.
        return if (item.optBoolean("active", true)) "archive" else "restore"
    }
}
