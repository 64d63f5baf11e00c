package app.usetimer

/** One choosable item by id and label: a workspace, project, client, merge row or past import. */
data class CatalogItem(val id: String, val name: String)
