package com.obbetro.app.ui

/** Bulk actions on selected items. Each takes the selection and a callback
 *  to run when it is done. */
class BulkOps(
    val delete: (List<Map<String, Any?>>, () -> Unit) -> Unit,
    val move: ((List<Long>, () -> Unit) -> Unit)?,
    val section: ((List<Long>, () -> Unit) -> Unit)? = null,
    val undate: ((List<Map<String, Any?>>, () -> Unit) -> Unit)? = null,
)
