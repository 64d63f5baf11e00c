/*
 * Covers CatalogOps, which builds JSON bodies for creating and editing tags, clients and projects,
 * and picks an archive or restore action. Create bodies carry only the fields a resource accepts.
 * Edit bodies compare the input with the current item and carry only what changed. An unknown
 * resource, a bad name or a bad colour throws IllegalArgumentException on both paths.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CatalogOpsTest {
    private val C = CatalogOps
    private val project = JSONObject("{'name':'Web','client_id':'c1','color':'#000000','billable_default':true}")
    private fun edit(name: String = "Web", client: String? = "c1", color: String = "#000000", billable: Boolean = true, item: JSONObject = project, resource: String = "projects") =
        C.editBody(resource, item, name, client, color, billable).toString()

    @Test fun createBodiesPerResource() {
        // Tags get only a trimmed name; the client, colour and billable arguments are dropped.
        assertEquals("{\"name\":\"urgent\"}", C.createBody("tags", " urgent ", "c1", "#123456", true).toString())
        // A blank client becomes JSON null, and the colour keeps its letter case.
        assertEquals("{\"name\":\"Web\",\"client_id\":null,\"color\":\"#1A2b3C\",\"billable_default\":true}", C.createBody("projects", "Web", " ", "#1A2b3C", true).toString())
        // An empty colour leaves the color key out.
        assertEquals("{\"name\":\"Web\",\"client_id\":\"c1\",\"billable_default\":false}", C.createBody("projects", "Web", "c1", "", false).toString())
    }

    @Test fun badResourceNameOrColourIsRefused() {
        // Refused: an unknown resource, and names that are blank, 201 characters long or contain a
        // tab.
        val cases = listOf("tasks" to "Web", "clients" to "   ", "clients" to "a".repeat(201), "clients" to "a\tb").map { (r, n) -> Triple(r, n, "") } +
            listOf("#12345", "123456", "#1234567", "#12345g").map { Triple("projects", "Web", it) }
        for ((resource, name, color) in cases) {
            assertTrue("$resource $name $color", runCatching { C.createBody(resource, name, null, color, false) }.exceptionOrNull() is IllegalArgumentException)
            assertTrue("$resource $name $color", runCatching { C.editBody(resource, project, name, null, color, false) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test fun editSendsOnlyChangedFields() {
        assertEquals("{}", edit())
        // An empty colour means "leave unchanged", not "clear".
        assertEquals("{}", edit(color = ""))
        assertEquals("{\"name\":\"Web 2\"}", edit(name = " Web 2 "))
        // A blank client clears the field with null, while null counts as no change.
        assertEquals("{\"client_id\":null}", edit(client = " "))
        assertEquals("{\"client_id\":\"c2\"}", edit(client = "c2"))
        assertEquals("{\"color\":\"#FFFFFF\"}", edit(color = "#FFFFFF"))
        assertEquals("{\"billable_default\":false}", edit(billable = false))
        for (noClient in listOf("{'name':'Web'}", "{'name':'Web','client_id':null}", "{'name':'Web','client_id':''}"))
            // When the item has no client (missing, null or empty), a null client sends nothing. A
            // missing billable_default matches false.
            assertEquals(noClient, "{}", edit(client = null, color = "", billable = false, item = JSONObject(noClient)))
        // For tags, only the name is compared, so other differences are ignored.
        assertEquals("{}", edit(client = "c9", color = "#FFFFFF", billable = false, item = JSONObject("{'name':'Web'}"), resource = "tags"))
    }

    @Test fun archiveActionNeedsIdAndVersion() {
        // The version must be present and positive, and the id non-blank. A missing active flag
        // counts as active, so the action is archive.
        val cases = listOf("{'id':'p1','version':2}" to "archive", "{'id':'p1','version':1,'active':true}" to "archive",
            "{'id':'p1','version':3,'active':false}" to "restore", "{'id':'p1'}" to null, "{'id':'p1','version':0}" to null, "{'id':' ','version':2}" to null)
        for ((item, action) in cases) assertEquals(item, action, C.archiveAction(JSONObject(item)))
    }
}
