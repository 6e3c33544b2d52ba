package com.obbetro.app.ui

/** Per-field text-edit history backing undo / redo. Plain mutable state, not Compose state. */
internal class TextHistory(initial: Map<String, String>, cur: String) {
    private class St(var stack: MutableList<String>, var i: Int)
    private val st = LinkedHashMap<String, St>(initial.mapValues { St(mutableListOf(it.value), 0) })
    var cur = cur

    fun add(k: String, v: String = "") { if (k !in st) st[k] = St(mutableListOf(v), 0) }
    fun remove(k: String) { st.remove(k); if (cur == k) cur = st.keys.firstOrNull().orEmpty() }

    // Commit a field's live value as a history entry if it changed — drops any redo tail, caps length.
    fun commit(k: String, v: String) {
        val s = st[k] ?: return
        if (s.stack[s.i] == v) return
        while (s.stack.size > s.i + 1) s.stack.removeAt(s.stack.size - 1)
        s.stack.add(v)
        // Trims the oldest entries so at most MAX (200) remain.
        while (s.stack.size > MAX) s.stack.removeAt(0)
        s.i = s.stack.size - 1
    }
    fun canUndo(v: String): Boolean = st[cur]?.let { it.i > 0 || v != it.stack[it.i] } == true
    /**
     * Redo needs the live text to equal the current entry; an uncommitted edit would discard the
     * redo tail.
     */
    fun canRedo(v: String): Boolean = st[cur]?.let { v == it.stack[it.i] && it.i < it.stack.size - 1 } == true
    fun undo(v: String): String? {
        val s = st[cur] ?: return null
        // Committing the live text first makes it an entry, so redo can return to it.
        commit(cur, v)
        if (s.i == 0) return null
        s.i--; return s.stack[s.i]
    }
    fun redo(v: String): String? {
        val s = st[cur] ?: return null
        commit(cur, v)
        if (s.i >= s.stack.size - 1) return null
        s.i++; return s.stack[s.i]
    }

    companion object { const val MAX = 200 }
}
