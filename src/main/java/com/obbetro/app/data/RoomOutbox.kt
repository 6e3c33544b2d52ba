package com.obbetro.app.data

import com.obbetro.shared.J
import com.obbetro.shared.Op
import com.obbetro.shared.OutboxStore

/**
 * Outbox of pending op rows plus the per-user id map, stored through [StoreDao].
 */
class RoomOutbox(private val dao: StoreDao, private val uid: Long) : OutboxStore {
    /**
     * Rows come back ordered by rev, and each op takes its rev from the row column rather than
     * from the stored JSON.
     */
    override suspend fun all(): List<Op> =
        dao.outbox(uid).map { r -> Op.fromJson(r.seq, r.json).also { it.rev = r.rev } }

    override suspend fun add(op: Op): Long {
        // The insert assigns seq, and it is written back onto op so later put and del calls
        // address this same row.
        val seq = dao.addOp(OutboxRow(uid = uid, rev = op.rev, json = op.toJson()))
        op.seq = seq; return seq
    }

    override suspend fun put(op: Op) { dao.putOp(OutboxRow(op.seq, uid, op.rev, op.toJson())) }

    override suspend fun del(seq: Long) { dao.delOp(seq) }

    /** Drop an acked op UNLESS a newer edit superseded it (rev moved). A local delete already
     *  removed the row (0 rows deleted, op now absent) — treat as done, not a retry. */
    override suspend fun delIfRev(seq: Long, rev: Int): Boolean {
        if (dao.delOpIfRev(seq, rev) > 0) return true    // drop it
        return dao.hasOp(seq) == 0                       // absent = locally deleted = done
    }

    override suspend fun idmap(): MutableMap<String, Long> {
        // A missing kv row or a null parse gives an empty map, and any value that is not a number
        // maps to 0.
        val parsed = J.parseObj(dao.kv(uid, "idmap")) ?: emptyMap<String, Any?>()
        return parsed.entries.associate { (k, v) -> k to ((v as? Number)?.toLong() ?: 0L) }.toMutableMap()
    }

    override suspend fun saveIdmap(m: Map<String, Long>) {
        dao.putKv(KvRow(uid, "idmap", J.str(m)))
    }
}
