package com.obbetro.app

// reorders a list on the home screen
suspend fun MainActivity.reorderLists(lists: Map<String, Any>, l: Map<String, Any>, d: Int) { reorder(lists, l, d)
}
