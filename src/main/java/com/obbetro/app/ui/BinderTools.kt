package com.obbetro.app.ui

/** Every binder write a panel can ask for, handed in by its parent.
 *  The defaults do nothing.
 */
class BinderTools(
    val rename: (cur: Boolean, id: Long, title: String) -> Unit = { _, _, _ -> },
    val move: (cur: Boolean, id: Long, destId: Long?) -> Unit = { _, _, _ -> },
    val delete: (cur: Boolean, id: Long, title: String) -> Unit = { _, _, _ -> },
    val addPage: (id: Long?, template: String, theme: Long) -> Unit = { _, _, _ -> },
    val saveLayout: (templateBaseHash: String, planJson: List<Map<String, Any?>>) -> Unit = { _, _ -> },
    val deleteLayout: (id: Long) -> Unit = {},
    val forgetFieldName: (name: String) -> Unit = {},
    // Saves the page's note.
    val note: (text: String) -> Unit = {},
)
