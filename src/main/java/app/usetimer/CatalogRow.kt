package app.usetimer

/** One editor-list row for a catalog item. */
data class CatalogRow(
    val id: String,
    val name: String,
    val active: Boolean,
    val clientId: String?,
    val color: String,
    val billable: Boolean
)
