// Stand-in for the app's real backend, used for development and tests.
// The binder reads and the parts beyond plain folder/page CRUD (that lives in Extras.kt):
// saved page layouts, pages made from a layout, and each user's remembered field names.
package com.obbetro.stubs

import com.obbetro.shared.BinderNames
import com.obbetro.shared.FieldName
import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

private fun Store.layouts(): Table = t("binder_layouts")

/** Field names as stored and as the client reads them. */
private fun namesJ(ns: List<FieldName>): MutableList<Any?> =
    ns.map { J.obj("name" to it.name, "type" to it.type, "uses" to it.uses, "last_used" to it.lastUsed) }.toMutableList()

/**
 * After a page is made or saved: a new page with a layout and no fields takes the layout's fields
 * (names and kinds, blank values); the fields that changed go into the saver's field names.
 */
fun binderPageSaved(r: Req, page: Row, before: Any?) {
    val s = r.store
    if (before == null && page["fields"] == null) {
        s.layouts().live(page["layout_id"])?.takeIf { long_(it["list_id"]) == long_(page["list_id"]) }?.let { l ->
            page["fields"] = (a(l["fields"]) ?: mutableListOf()).mapNotNull { o(it) }.mapIndexed { i, f ->
                J.obj("id" to "${page["id"]}-$i", "name" to f["name"], "type" to (f["type"] ?: "text"), "value" to "")
            }.toMutableList()
        }
    }
    val after = (a(page["fields"]) ?: return).mapNotNull { o(it) }
    val prev = (a(before) ?: mutableListOf()).mapNotNull { o(it) }
    r.me["_field_names"] = namesJ(BinderNames.remember(BinderNames.parse(r.me["_field_names"]), prev, after, s.now()))
}

fun Router.binderRoutes() {
    get("/api/lists/{id}/binder") { r ->
        val l = r.list()
        val lid = long_(l["id"])
        J.obj("folders" to r.store.folders.children("list_id", lid).map { Store.pub(it) }.toMutableList(),
            "pages" to r.store.pages.children("list_id", lid).map { Store.pub(it) }.toMutableList(),
            "layouts" to r.store.layouts().children("list_id", lid).map { Store.pub(it) }.toMutableList(),
            "field_names" to namesJ(BinderNames.parse(r.me["_field_names"])))
    }
    // A layout keeps field names and kinds only, never what was typed in them.
    post("/api/lists/{id}/binder/layouts") { r ->
        val l = r.list(write = true)
        val name = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Name the layout") }
        val fields = (a(r.body["fields"]) ?: mutableListOf()).mapNotNull { o(it) }
            .filter { !s(it["name"]).isNullOrBlank() }.map { J.obj("name" to s(it["name"])!!.trim(), "type" to (s(it["type"]) ?: "text")) }
        if (fields.isEmpty()) fail(400, "Name at least one field first")
        val row = r.store.layouts().create(r.uid, r.str("client_id"), J.obj("list_id" to l["id"], "name" to name, "fields" to fields.toMutableList()))
        r.store.listChange(long_(l["id"])!!, "layout.created", J.obj("id" to row["id"]))
        J.obj("layout" to Store.pub(row))
    }
    delete("/api/binder/layouts/{id}") { r ->
        val row = r.store.layouts().live(r.id()) ?: fail(404, "Not found")
        r.params["lid"] = row["list_id"].toString()
        val l = r.list("lid", write = true)
        r.store.layouts().delete(row, r.uid)
        r.store.listChange(long_(l["id"])!!, "layout.deleted", J.obj("id" to row["id"]))
        J.obj("ok" to true)
    }
    delete("/api/binder/field-names/{name}") { r ->
        val n = r.params["name"] ?: fail(404, "Not found")
        r.me["_field_names"] = namesJ(BinderNames.forget(BinderNames.parse(r.me["_field_names"]), n))
        r.store.touched()
        J.obj("ok" to true, "field_names" to namesJ(BinderNames.parse(r.me["_field_names"])))
    }
}
