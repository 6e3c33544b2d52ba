// Stand-in for the app's real backend, used for development and tests.
// The crew pay: jobs, days, workers, ledger lines, materials, pay.
// Pay is worked out per worker and job the way the client's CrewMath.settleWorker does it, so the
// server's totals and the client's offline projection agree. Money is in cents; a currency key of
// "" stands for the list's default.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.temporal.ChronoUnit

private const val B = "/api/lists/{id}/crew"

private val Store.jobs get() = t("crew_jobs")
private val Store.workers get() = t("crew_workers")
private val Store.rates get() = t("crew_rates")
private val Store.days get() = t("crew_days")
private val Store.lines get() = t("crew_lines")
private val Store.mats get() = t("crew_materials")
private val Store.pays get() = t("crew_pays")
private val Store.crewLog get() = t("crew_log")

/** A typed amount ("12.50", "1,200") in cents, or null. */
private fun cents(v: Any?): Long? {
    if (v is Number) return Math.round(v.toDouble() * 100)
    val t = s(v)?.replace(Regex("[\\s,$]"), "") ?: return null
    if (!t.matches(Regex("^\\d+(\\.\\d{1,2})?$"))) return null
    return t.substringBefore('.').toLong() * 100 + (t.substringAfter('.', "") + "00").take(2).toLong()
}

/** A typed quantity in hundredths, or null when not a positive number. */
private fun qty(v: Any?): Long? = cents(v)?.takeIf { it > 0 }

/** x / d rounded half up, as the client's jsRound does. */
private fun rnd(x: Long, d: Long): Long = Math.floorDiv(2 * x + d, 2 * d)

private fun sum(rows: List<Row>, k: String): Long = rows.sumOf { long_(it[k]) ?: 0L }

private fun <K> MutableMap<K, Long>.add(k: K, v: Long) { this[k] = (this[k] ?: 0L) + v }

/** The rate (cents) in force on [date] for [per] pay; rows of the other method count only when none match. */
private fun rateOn(rates: List<Row>, per: String, date: String): Long {
    val mine = rates.filter { (s(it["per"]) ?: "day") == per }.ifEmpty { rates }.sortedBy { s(it["from_date"]) ?: "" }
    return long_((mine.lastOrNull { (s(it["from_date"]) ?: "") <= date } ?: mine.firstOrNull())?.get("cents")) ?: 0L
}

/**
 * One worker's settle: work at its rates, bonuses and deductions, advances taken back from what is
 * earned (this job's and those carried in), a stored [balance] owed to the worker, and the amount to
 * pay; [part] pays less, [given] more (the extra becomes a new advance).
 */
private fun settle(days: List<Row>, rates: List<Row>, lines: List<Row>, carry: Long, balance: Long, given: Long? = null): Row {
    var units = 0L; var hours = 0L; var earned = 0L
    val dayBag = sortedMapOf<Long, Long>(); val hourBag = sortedMapOf<Long, Long>()
    val rows = mutableListOf<Any?>()
    for (d in days.sortedBy { s(it["date"]) }) {
        val date = s(d["date"])!!
        val hx = long_(d["hours_x100"])
        if (hx != null) {
            val r = rateOn(rates, "hour", date)
            hours += hx; earned += rnd(hx * r, 100); hourBag.add(r, hx)
            rows += J.obj("date" to date, "units" to 0L, "hours_x100" to hx)
        } else {
            val u = long_(d["units"]) ?: 0L
            val r = rateOn(rates, "day", date)
            units += u; earned += rnd(u * r, 2); dayBag.add(r, u)
            rows += J.obj("date" to date, "units" to u)
        }
    }
    fun kind(k: String) = sum(lines.filter { it["kind"] == k }, "cents")
    val bonus = kind("bonus"); val ded = kind("deduction"); val advance = kind("advance")
    val gross = earned + bonus - ded
    val advOwed = advance + maxOf(0L, carry)
    val balCap = maxOf(0L, balance)
    val balApplied = minOf(balCap, advOwed)
    val advLeft = advOwed - balApplied
    val take = minOf(advLeft, maxOf(gross, 0L))
    val toPay = maxOf(gross, 0L) - take + balCap - balApplied
    val part = given?.takeIf { it < toPay }
    val extra = if (given != null && given > toPay) given - toPay else 0L
    val netted = if (part != null) minOf(toPay - part, advLeft - take) else 0L
    val short = if (part != null) toPay - part - netted else 0L
    val takenAll = take + balApplied + netted
    val covered = minOf(advance, takenAll)
    val carryApplied = takenAll - covered
    val carryAdded = advance - covered + maxOf(0L, -gross) + extra
    val carryTo = carry + carryAdded - carryApplied
    val netNow = balCap - advOwed
    val out = J.obj(
        "units" to units, "hours_x100" to hours, "earned" to earned, "bonus" to bonus, "deduction" to ded,
        "advance" to advance, "net" to gross - advance, "gross" to gross,
        "carry_before" to carry, "carry_applied" to carryApplied, "carry_added" to carryAdded,
        "owed" to (part ?: (toPay + extra)), "paid_now" to (if (toPay > 0) toPay else -maxOf(0L, carryTo)),
        "adv_owed" to advOwed, "adv_max" to minOf(advLeft, maxOf(gross, 0L)), "adv_taken" to takenAll, "adv_left" to carryTo,
        "netted" to balApplied + netted, "net_now" to netNow, "net_after" to short - carryTo, "now_after" to gross + netNow,
        "balance_paid" to balCap, "balance_open" to balance, "bal_other" to 0L, "bal_net" to netNow,
        "to_pay" to toPay, "short" to short, "days" to rows,
        "rates" to (dayBag.map { (c, u) -> J.obj("cents" to c, "units" to u) } +
            hourBag.map { (c, h) -> J.obj("cents" to c, "per" to "hour", "hours_x100" to h) }).toMutableList<Any?>(),
    )
    if (part != null) out["part"] = true
    if (extra > 0) { out["extra"] = extra; out["given"] = given }
    return out
}

private fun Store.listCur(l: Row): String = s(l["crew_currency"]) ?: ""
private fun Store.curOf(job: Row): String = s(job["currency"]) ?: lists.any(job["list_id"])?.let { listCur(it) } ?: ""

private fun Store.liveJob(id: Any?): Row? = jobs.live(id)
private fun Store.jobsOf(lid: Long) = jobs.all { long_(it["list_id"]) == lid }
private fun Store.daysOf(jid: Long) = days.all { long_(it["job_id"]) == jid }
private fun Store.linesOf(jid: Long) = lines.all { long_(it["job_id"]) == jid }
private fun Store.ratesOf(wid: Long) = rates.all { long_(it["worker_id"]) == wid }.sortedBy { s(it["from_date"]) }
private fun Store.paysOf(jid: Long) = pays.all { long_(it["job_id"]) == jid }.sortedBy { long_(it["seq"]) }

private fun stored(w: Row, k: String, cur: String): Long = long_(o(w[k])?.get(cur)) ?: 0L
private fun setStored(w: Row, k: String, cur: String, v: Long) {
    val m = o(w[k]) ?: J.obj().also { w[k] = it }
    if (v == 0L) m.remove(cur) else m[cur] = v
}

/** Advances given with no job, still to be taken back, in [cur]. */
private fun Store.loose(wid: Long, cur: String) =
    lines.all { long_(it["worker_id"]) == wid && it["job_id"] == null && !truthy(it["paid"]) && (s(it["cur"]) ?: "") == cur }

/** What the worker owes back in [cur]: advances carried from earlier pay plus loose advances. */
private fun Store.carry(w: Row, cur: String): Long = stored(w, "carry_by", cur) + sum(loose(long_(w["id"])!!, cur), "cents")

/** The settle row of one worker on [job] over [wd] days and [wl] lines. */
private fun Store.settleOn(job: Row, w: Row, wd: List<Row>, wl: List<Row>, given: Long? = null): Row {
    val cur = curOf(job)
    return settle(wd, ratesOf(long_(w["id"])!!), wl, carry(w, cur), stored(w, "bal_by", cur), given)
        .apply { this["worker_id"] = w["id"]; this["paid"] = false }
}

private fun workerIdsOf(job: Row, days: List<Row>): Set<Long> =
    ((a(job["worker_ids"]) ?: mutableListOf()).mapNotNull { long_(it) } + days.mapNotNull { long_(it["worker_id"]) }).toSet()

/** Who gets paid on [job]: unpaid days (to [upto]) and lines, or a balance owed from part pay. */
private fun Store.settleRows(job: Row, upto: String?, only: Set<Long>?, picked: Map<Long, Set<String>>): List<Row> {
    val jid = long_(job["id"])!!
    val days = daysOf(jid)
    val ud = days.filter { !truthy(it["paid"]) && (upto == null || s(it["date"])!! <= upto) }
    val ul = linesOf(jid).filter { !truthy(it["paid"]) }
    val cur = curOf(job)
    val wids = ((ud + ul).mapNotNull { long_(it["worker_id"]) } +
        workerIdsOf(job, days).filter { id -> workers.any(id)?.let { stored(it, "bal_by", cur) > 0 } == true }).toSortedSet()
    return wids.filter { only == null || it in only }.mapNotNull { wid ->
        val w = workers.any(wid) ?: return@mapNotNull null
        val wd = ud.filter { long_(it["worker_id"]) == wid && picked[wid]?.contains(s(it["date"])) != false }
        settleOn(job, w, wd, ul.filter { long_(it["worker_id"]) == wid })
    }
}

/** The job as the crew screens read it: its days, lines, payments, materials, settle rows and totals. */
private fun Store.jobView(job: Row, user: Row, upto: String? = null, only: Set<Long>? = null, picked: Map<Long, Set<String>> = emptyMap()): Row {
    val jid = long_(job["id"])!!
    val today = today(user)
    val closed = truthy(job["closed"])
    val cur = curOf(job)
    val days = daysOf(jid).sortedWith(compareBy({ s(it["date"]) }, { long_(it["worker_id"]) }))
    val payList = paysOf(jid)
    val settle = if (closed) emptyList() else settleRows(job, upto, only, picked)
    val paidIds = settle.mapNotNull { long_(it["worker_id"]) }.toSet()
    val standing = workerIdsOf(job, days).filter { it !in paidIds }.mapNotNull { wid ->
        val owes = workers.any(wid)?.let { carry(it, cur) } ?: 0L
        if (owes > 0) J.obj("worker_id" to wid, "bal_net" to -owes, "paid_now" to -owes) else null
    }
    val v = Store.pub(job)!!
    v["cur"] = s(job["currency"]) ?: lists.any(job["list_id"])?.let { s(it["crew_currency"]) }
    v["days"] = days.map { d -> J.obj("worker_id" to d["worker_id"], "date" to d["date"], "units" to d["units"], "paid" to truthy(d["paid"]))
        .apply { d["hours_x100"]?.let { put("hours_x100", it) } } }.toMutableList()
    v["lines"] = linesOf(jid).sortedBy { s(it["date"]) }.map { Store.pub(it) }.toMutableList()
    v["payments"] = payList.map { Store.pub(it) }.toMutableList()
    v["payments_count"] = payList.size.toLong()
    v["settle"] = settle.toMutableList()
    v["standing"] = standing.toMutableList()
    val paidTotal = sum(payList, "total")
    val total = paidTotal + settle.sumOf { maxOf(0L, long_(it["gross"]) ?: 0L) + (long_(it["balance_paid"]) ?: 0L) }
    v["paid_total"] = paidTotal
    v["due_total"] = sum(settle, "owed")
    v["back_total"] = (settle + standing).sumOf { maxOf(0L, -(long_(it["paid_now"]) ?: 0L)) }
    v["total"] = total
    v["units"] = days.filter { it["hours_x100"] == null }.sumOf { long_(it["units"]) ?: 0L }
    v["hours_x100"] = sum(days, "hours_x100")
    v["units_due"] = sum(settle, "units")
    v["hours_due_x100"] = sum(settle, "hours_x100")
    val by = sortedMapOf<Long, MutableMap<String, Long>>()
    for (p in payList) for (e in (a(p["workers"]) ?: mutableListOf()).mapNotNull { o(it) }) by.getOrPut(long_(e["worker_id"])!!) { HashMap() }.add("paid", long_(e["owed"]) ?: 0L)
    for (e in settle) by.getOrPut(long_(e["worker_id"])!!) { HashMap() }.apply { add("due", long_(e["owed"]) ?: 0L); add("back", maxOf(0L, -(long_(e["paid_now"]) ?: 0L))) }
    v["by_worker"] = by.map { (wid, t) -> J.obj("worker_id" to wid, "paid" to (t["paid"] ?: 0L), "due" to (t["due"] ?: 0L), "back" to (t["back"] ?: 0L)) }.toMutableList()
    val target = dateOf(job["target_date"]); val start = dateOf(job["start_date"]) ?: today
    v["progress"] = if (target == null || closed) null else J.obj(
        "elapsed" to if (today < start) 0L else ChronoUnit.DAYS.between(start, today) + 1,
        "total" to ChronoUnit.DAYS.between(start, target) + 1, "over" to ChronoUnit.DAYS.between(target, today))
    val ms = mats.all { long_(it["job_id"]) == jid }
    v["materials"] = ms.map { m -> Store.pub(m)!!.apply { put("row_id", m["id"]); put("line_total_cents", m["cost"]) } }.toMutableList()
    v["materials_count"] = ms.size.toLong()
    v["materials_cost"] = sum(ms, "cost")
    v["materials_delivery"] = sum(ms, "delivery_cents")
    v["materials_total"] = sum(ms, "total")
    v["materials_summary"] = ms.groupBy { s(it["unit"]) ?: "" }.map { (u, g) ->
        val ds = g.mapNotNull { s(it["date"]) }.sorted()
        J.obj("unit" to u, "qty" to g.sumOf { num(it["qty"]) ?: 0.0 }, "start_date" to ds.firstOrNull(), "target_date" to ds.lastOrNull())
    }.toMutableList()
    v["project_total"] = total + sum(ms, "total")
    return v
}

/** The worker with their rates, rate today and net position per currency. */
private fun Store.workerView(w: Row, user: Row): Row {
    val wid = long_(w["id"])!!
    val today = today(user).toString()
    val rs = ratesOf(wid)
    val mine = days.all { long_(it["worker_id"]) == wid && liveJob(it["job_id"]) != null }
    val v = Store.pub(w)!!
    v["pay_by"] = s(w["pay_by"]) ?: "day"
    v["rates"] = rs.map { Store.pub(it) }.toMutableList()
    v["rate"] = rateOn(rs, s(w["pay_by"]) ?: "day", today)
    v["unpaid_days"] = mine.count { !truthy(it["paid"]) }.toLong()
    v["last_day"] = mine.mapNotNull { s(it["date"]) }.maxOrNull()
    val net = HashMap<String, Long>(); val carryBy = HashMap<String, Long>()
    val curs = (o(w["carry_by"])?.keys.orEmpty() + o(w["bal_by"])?.keys.orEmpty() +
        lines.all { long_(it["worker_id"]) == wid && it["job_id"] == null }.map { s(it["cur"]) ?: "" }).toSet()
    for (c in curs) { val cy = carry(w, c); if (cy != 0L) carryBy[c] = cy; net.add(c, stored(w, "bal_by", c) - cy) }
    for (job in mine.mapNotNull { liveJob(it["job_id"]) }.distinct()) {
        val jid = long_(job["id"])!!
        val wd = daysOf(jid).filter { long_(it["worker_id"]) == wid && !truthy(it["paid"]) }
        val wl = linesOf(jid).filter { long_(it["worker_id"]) == wid && !truthy(it["paid"]) }
        net.add(curOf(job), long_(settle(wd, rs, wl, 0L, 0L)["net"]) ?: 0L)
    }
    v["net_by"] = J.obj().apply { net.filterValues { it != 0L }.forEach { (k, n) -> put(k, n) } }
    v["carry_by"] = J.obj().apply { putAll(carryBy) }
    return v
}

private fun Store.crewNote(l: Row, user: Row, action: String, detail: Map<String, Any?>) {
    val lid = long_(l["id"])!!
    crewLog.insert(J.obj("list_id" to lid, "action" to action, "detail" to J.obj().apply { putAll(detail) },
        "by" to user["display_name"], "ts" to isoNow()))
    change("crew", J.obj("list_id" to lid, "action" to action), audience(lid))
}

private fun Req.job(l: Row): Row =
    store.liveJob(id("jid"))?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Job not found")

private fun Req.worker(l: Row, p: String = "wid"): Row =
    store.workers.live(id(p))?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Worker not found")

private fun Req.date(k: String): String? = str(k)?.also { if (dateOf(it) == null) fail(400, "Pick a date") }

private fun Req.today(): String = store.today(me).toString()

/** Copies the job fields in the body onto [job]. */
private fun Req.jobFields(job: Row) {
    if (body.containsKey("name")) job["name"] = str("name") ?: fail(400, "Give the job a name")
    if (body.containsKey("start_date")) job["start_date"] = date("start_date") ?: today()
    if (body.containsKey("target_date")) job["target_date"] = date("target_date")
    if (body.containsKey("note")) job["note"] = s(body["note"]) ?: ""
    if (body.containsKey("worker_ids")) job["worker_ids"] = (a(body["worker_ids"]) ?: mutableListOf()).mapNotNull { long_(it) }.toMutableList<Any?>()
    if (body.containsKey("currency")) {
        if (store.paysOf(long_(job["id"]) ?: 0L).isNotEmpty() && str("currency") != s(job["currency"])) fail(409, "Undo payments to change currency")
        job["currency"] = str("currency")
    }
    val t = s(job["target_date"])
    if (t != null && t < s(job["start_date"])!!) fail(400, "The finish date is before the start")
}

/** A new rate for [w] from [from] (one per day: the same day's rate is replaced). */
private fun Store.addRate(w: Row, c: Long, from: String) {
    val wid = long_(w["id"])!!
    val per = s(w["pay_by"]) ?: "day"
    val same = ratesOf(wid).firstOrNull { it["from_date"] == from && (s(it["per"]) ?: "day") == per }
    if (same != null) same["cents"] = c else rates.insert(J.obj("worker_id" to wid, "cents" to c, "per" to per, "from_date" to from))
}

/** Sets one day cell; 0 units (or 0 hours) clears it. */
private fun Store.setDay(job: Row, wid: Long, date: String, units: Long, hx: Long?) {
    val jid = long_(job["id"])!!
    val cell = daysOf(jid).firstOrNull { long_(it["worker_id"]) == wid && it["date"] == date }
    if (cell != null && truthy(cell["paid"])) fail(409, "That day is paid. Undo the payment to change it.")
    val u = if (hx != null) (if (hx > 0) 2L else 0L) else units
    when {
        u <= 0L -> cell?.let { days.rows.remove(long_(it["id"])) }
        cell != null -> { cell["units"] = u; if (hx != null) cell["hours_x100"] = hx else cell.remove("hours_x100") }
        else -> days.insert(J.obj("job_id" to jid, "worker_id" to wid, "date" to date, "units" to u, "paid" to false)
            .apply { if (hx != null) put("hours_x100", hx) })
    }
}

/** Material fields from a body: quantity, unit, price each or total paid, delivery. */
private fun Req.matFields(m: Row) {
    m["name"] = str("name") ?: fail(400, "Type the material")
    val q = qty(body["qty"] ?: "1") ?: fail(400, "Quantity must be a number")
    m["qty"] = q / 100.0
    m["unit"] = str("unit")
    m["paid_total"] = body.containsKey("paid_total")
    val cost: Long
    if (truthy(m["paid_total"])) {
        cost = cents(body["paid_total"]) ?: fail(400, "Total paid must be an amount")
        m["materials_cents"] = cost
        m["unit_cents"] = rnd(cost * 100, q)
    } else {
        val each = cents(body["price"]) ?: fail(400, "Price must be an amount")
        m["unit_cents"] = each
        cost = rnd(q * each, 100)
        m["materials_cents"] = cost
    }
    val dc = s(body["delivery"])?.takeIf { it.isNotBlank() }?.let { cents(it) ?: fail(400, "Delivery must be an amount") } ?: 0L
    m["delivery_cents"] = dc
    m["cost"] = cost
    m["total"] = cost + dc
}

/** Deleting needs no days, payments or lines; else what stands in the way. */
private fun Store.record(w: Row): Row {
    val wid = long_(w["id"])!!
    val ds = days.all { long_(it["worker_id"]) == wid && liveJob(it["job_id"]) != null }
    val ls = lines.all { long_(it["worker_id"]) == wid }
    val ps = pays.all { p -> (a(p["workers"]) ?: mutableListOf()).any { long_(o(it)?.get("worker_id")) == wid } }
    fun n(c: Int, one: String) = if (c == 0) null else "$c $one${if (c == 1) "" else "s"}"
    val has = listOfNotNull(n(ds.size, "day"), n(ps.size, "payment"), n(ls.size, "money line"))
    val unpaid = ds.count { !truthy(it["paid"]) }
    return J.obj("can_delete" to has.isEmpty(), "has" to "${w["name"]} has ${has.joinToString(" and ")}",
        "unpaid" to if (unpaid > 0) "${w["name"]} has $unpaid unpaid day${if (unpaid == 1) "" else "s"}" else null)
}

fun Router.crewRoutes() {
    get(B) { r ->
        val l = r.list(); val st = r.store
        J.obj("role" to st.roleOf(l, r.me), "cur" to s(l["crew_currency"]), "list_currency" to s(l["crew_currency"]),
            "pay_by" to (s(l["crew_pay_by"]) ?: "day"), "today" to r.today(),
            "workers" to st.workers.all { long_(it["list_id"]) == long_(l["id"]) }.map { st.workerView(it, r.me) }.toMutableList(),
            "jobs" to st.jobsOf(long_(l["id"])!!).map { st.jobView(it, r.me) }.toMutableList())
    }
    patch("$B/settings") { r ->
        val l = r.list(write = true)
        if (r.body.containsKey("currency")) l["crew_currency"] = r.str("currency")?.uppercase()?.also { if (!it.matches(Regex("^[A-Z]{3}$"))) fail(400, "Pick a currency") }
        if (r.body.containsKey("pay_by")) l["crew_pay_by"] = if (r.str("pay_by") == "hour") "hour" else "day"
        r.store.crewNote(l, r.me, "settings_changed", J.obj("currency" to l["crew_currency"]))
        J.obj("list_currency" to l["crew_currency"], "pay_by" to (s(l["crew_pay_by"]) ?: "day"))
    }
    get("$B/log") { r ->
        val l = r.list()
        J.obj("log" to r.store.crewLog.all { long_(it["list_id"]) == long_(l["id"]) }.reversed().take(200).map { Store.pub(it) }.toMutableList())
    }

    // ── jobs ──
    post("$B/jobs") { r ->
        val l = r.list(write = true)
        val job = r.store.jobs.insert(J.obj("list_id" to l["id"], "name" to "", "start_date" to r.today(), "target_date" to null,
            "note" to "", "worker_ids" to mutableListOf<Any?>(), "closed" to false))
        try { r.jobFields(job) } catch (e: HttpFail) { r.store.jobs.rows.remove(long_(job["id"])); throw e }
        r.store.crewNote(l, r.me, "job_created", J.obj("job" to job["name"], "job_id" to job["id"]))
        J.obj("job" to r.store.jobView(job, r.me))
    }
    get("$B/jobs/{jid}") { r ->
        val l = r.list(); val job = r.job(l)
        val only = r.query["workers"]?.split(',')?.mapNotNull { it.toLongOrNull() }?.toSet()
        val picked = HashMap<Long, MutableSet<String>>()
        r.query["days"]?.split(',')?.forEach { p -> p.substringBefore(':').toLongOrNull()?.let { picked.getOrPut(it) { HashSet() } += p.substringAfter(':') } }
        J.obj("job" to r.store.jobView(job, r.me, r.query["upto"]?.takeIf { dateOf(it) != null }, only, picked), "today" to r.today())
    }
    patch("$B/jobs/{jid}") { r ->
        val l = r.list(write = true); val job = r.job(l)
        long_(r.body["target_days"])?.let { n ->
            job["target_date"] = ((dateOf(job["target_date"]) ?: r.store.today(r.me)).plusDays(n)).toString()
        }
        r.jobFields(job)
        r.store.crewNote(l, r.me, "job_changed", J.obj("job" to job["name"], "job_id" to job["id"]))
        J.obj("job" to r.store.jobView(job, r.me))
    }
    delete("$B/jobs/{jid}") { r ->
        val l = r.list(write = true); val job = r.job(l)
        if (r.store.paysOf(long_(job["id"])!!).isNotEmpty()) fail(409, "A job with payments can't be deleted")
        r.store.jobs.delete(job, r.uid)
        r.store.crewNote(l, r.me, "job_deleted", J.obj("job" to job["name"], "job_id" to job["id"]))
        J.obj("ok" to true)
    }
    post("$B/jobs/{jid}/close") { r ->
        val l = r.list(write = true); val job = r.job(l)
        if (!truthy(r.body["confirm"])) fail(400, "Tick the box to close the job")
        if (r.store.settleRows(job, null, null, emptyMap()).isNotEmpty()) fail(409, "Pay everyone first")
        job["closed"] = true; job["closed_at"] = r.store.isoNow()
        job["end_date"] = r.store.daysOf(long_(job["id"])!!).mapNotNull { s(it["date"]) }.maxOrNull() ?: r.today()
        r.store.crewNote(l, r.me, "job_closed", J.obj("job" to job["name"], "job_id" to job["id"]))
        J.obj("job" to r.store.jobView(job, r.me))
    }
    post("$B/jobs/{jid}/reopen") { r ->
        val l = r.list(write = true); val job = r.job(l)
        job["closed"] = false; job["closed_at"] = null; job["end_date"] = null; job["closed_by_pay"] = null
        r.store.crewNote(l, r.me, "job_reopened", J.obj("job" to job["name"], "job_id" to job["id"]))
        J.obj("job" to r.store.jobView(job, r.me))
    }
    put("$B/jobs/{jid}/days") { r ->
        val l = r.list(write = true); val job = r.job(l)
        if (truthy(job["closed"])) fail(409, "This job is closed. Reopen it to change days.")
        val w = r.store.workers.live(r.body["worker_id"])?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Worker not found")
        val date = r.date("date") ?: fail(400, "Pick a date")
        r.store.setDay(job, long_(w["id"])!!, date, long_(r.body["units"]) ?: 0L, long_(r.body["hours_x100"]))
        r.store.crewNote(l, r.me, "day_set", J.obj("job" to job["name"], "job_id" to job["id"], "worker" to w["name"], "date" to date))
        J.obj("ok" to true)
    }

    // ── pay ──
    post("$B/jobs/{jid}/pay") { r ->
        val l = r.list(write = true); val job = r.job(l); val st = r.store
        val on = r.date("paid_on") ?: r.today()
        val only = a(r.body["workers"])?.mapNotNull { long_(it) }?.toSet()
        val picked = HashMap<Long, MutableSet<String>>()
        a(r.body["days"])?.mapNotNull { o(it) }?.forEach { d -> picked.getOrPut(long_(d["worker_id"]) ?: 0L) { HashSet() } += s(d["date"]) ?: "" }
        val given = o(r.body["given"])
        val rows = st.settleRows(job, on, only, picked)
        if (rows.isEmpty()) fail(409, "Nothing to pay")
        val jid = long_(job["id"])!!
        val cur = st.curOf(job)
        val seq = (st.pays.rows.values.filter { long_(it["job_id"]) == jid }.maxOfOrNull { long_(it["seq"]) ?: 0L } ?: 0L) + 1
        val entries = mutableListOf<Any?>(); val before = J.obj()
        var ds = listOf<String>()
        val pay = st.pays.insert(J.obj("job_id" to jid, "seq" to seq, "paid_on" to on, "paid_by" to r.me["display_name"]))
        for (row in rows) {
            val wid = long_(row["worker_id"])!!
            val w = st.workers.any(wid)!!
            val dates = a(row["days"])!!.mapNotNull { s(o(it)?.get("date")) }.toSet()
            val wl = st.linesOf(jid).filter { long_(it["worker_id"]) == wid && !truthy(it["paid"]) }
            val e = st.settleOn(job, w, st.daysOf(jid).filter { long_(it["worker_id"]) == wid && !truthy(it["paid"]) && s(it["date"]) in dates },
                wl, given?.let { long_(it[wid.toString()]) })
            e["worker"] = w["name"]; e["paid_on"] = on; e["seq"] = seq
            entries += e
            before[wid.toString()] = J.obj("carry" to stored(w, "carry_by", cur), "bal" to stored(w, "bal_by", cur))
            for (d in st.daysOf(jid)) if (long_(d["worker_id"]) == wid && s(d["date"]) in dates && !truthy(d["paid"])) { d["paid"] = true; d["pay_id"] = pay["id"] }
            for (x in wl + st.loose(wid, cur)) { x["paid"] = true; x["pay_id"] = pay["id"] }
            setStored(w, "carry_by", cur, long_(e["adv_left"]) ?: 0L)
            setStored(w, "bal_by", cur, long_(e["short"]) ?: 0L)
            ds = ds + dates
        }
        pay["workers"] = entries; pay["_before"] = before
        pay["total"] = entries.sumOf { long_(o(it)?.get("owed")) ?: 0L }
        pay["from"] = ds.minOrNull(); pay["to"] = ds.maxOrNull()
        pay["units"] = entries.sumOf { long_(o(it)?.get("units")) ?: 0L }
        pay["hours_x100"] = entries.sumOf { long_(o(it)?.get("hours_x100")) ?: 0L }
        st.crewNote(l, r.me, "paid", J.obj("job" to job["name"], "job_id" to jid, "total" to pay["total"], "currency" to job["currency"]))
        J.obj("ok" to true, "seq" to seq, "closed" to false, "workers" to entries.map { o(it)!!["worker"] }.toMutableList())
    }
    post("$B/jobs/{jid}/unpay") { r ->
        val l = r.list(write = true); val job = r.job(l); val st = r.store
        val jid = long_(job["id"])!!
        val last = st.paysOf(jid).lastOrNull() ?: fail(409, "No payment to undo")
        val pid = long_(last["id"])
        for (x in st.days.all { long_(it["pay_id"]) == pid } + st.lines.all { long_(it["pay_id"]) == pid }) { x["paid"] = false; x.remove("pay_id") }
        for ((wid, b) in o(last["_before"]) ?: J.obj()) st.workers.any(wid.toLong())?.let { w ->
            setStored(w, "carry_by", st.curOf(job), long_(o(b)?.get("carry")) ?: 0L)
            setStored(w, "bal_by", st.curOf(job), long_(o(b)?.get("bal")) ?: 0L)
        }
        st.pays.delete(last, r.uid)
        job["closed"] = false; job["closed_at"] = null; job["end_date"] = null; job["closed_by_pay"] = null
        st.crewNote(l, r.me, "payment_undone", J.obj("job" to job["name"], "job_id" to jid, "total" to last["total"], "currency" to job["currency"]))
        J.obj("job" to st.jobView(job, r.me))
    }

    // ── materials ──
    post("$B/jobs/{jid}/materials") { r ->
        val l = r.list(write = true); val job = r.job(l)
        val m: Row = J.obj("job_id" to job["id"], "date" to r.today())
        r.matFields(m)
        val row = r.store.mats.insert(m)
        r.store.crewNote(l, r.me, "material_added", J.obj("job" to job["name"], "job_id" to job["id"], "cents" to m["total"]))
        J.obj("material" to Store.pub(row))
    }
    get("$B/materials/names") { r ->
        val l = r.list(); val st = r.store
        val jids = st.jobsOf(long_(l["id"])!!).mapNotNull { long_(it["id"]) }.toSet()
        J.obj("names" to st.mats.all { long_(it["job_id"]) in jids }.reversed().distinctBy { s(it["name"])?.lowercase() }.map { m ->
            J.obj("name" to m["name"], "unit" to (s(m["unit"]) ?: ""),
                if (truthy(m["paid_total"])) "total" to m["materials_cents"] else "price" to m["unit_cents"])
        }.toMutableList())
    }
    /** A material of this list's live jobs, with its job. */
    fun Req.mat(l: Row, deleted: Boolean = false): Pair<Row, Row> {
        val m = (if (deleted) store.mats.any(id("mid")) else store.mats.live(id("mid"))) ?: fail(404, "Material not found")
        return m to (store.liveJob(m["job_id"])?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Material not found"))
    }
    patch("$B/materials/{mid}") { r ->
        val l = r.list(write = true); val (m, job) = r.mat(l)
        r.matFields(m)
        r.store.crewNote(l, r.me, "material_changed", J.obj("job" to job["name"], "job_id" to m["job_id"], "cents" to m["total"]))
        J.obj("material" to Store.pub(m))
    }
    delete("$B/materials/{mid}") { r ->
        val l = r.list(write = true); val (m, job) = r.mat(l)
        r.store.mats.delete(m, r.uid)
        r.store.crewNote(l, r.me, "material_deleted", J.obj("job" to job["name"], "job_id" to m["job_id"], "cents" to m["total"]))
        J.obj("ok" to true)
    }
    post("$B/materials/{mid}/restore") { r ->
        val l = r.list(write = true); val (m, job) = r.mat(l, deleted = true)
        r.store.mats.restore(m)
        r.store.crewNote(l, r.me, "material_restored", J.obj("job" to job["name"], "job_id" to m["job_id"], "cents" to m["total"]))
        J.obj("material" to Store.pub(m))
    }

    // ── workers ──
    post("$B/workers") { r ->
        val l = r.list(write = true); val st = r.store
        val name = r.str("name") ?: fail(400, "Add a Name")
        val w = st.workers.insert(J.obj("list_id" to l["id"], "name" to name, "phone" to (r.str("phone") ?: ""), "note" to (r.str("note") ?: ""),
            "pay_by" to if (r.str("pay_by") == "hour") "hour" else "day", "archived" to false))
        val date = r.date("date") ?: r.today()
        cents(r.body["rate"])?.takeIf { it > 0 }?.let { st.addRate(w, it, date) }
        long_(r.body["job_id"])?.let { jid ->
            val job = st.liveJob(jid)?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Job not found")
            st.setDay(job, long_(w["id"])!!, date, long_(r.body["units"]) ?: 2L, long_(r.body["hours_x100"]))
        }
        st.crewNote(l, r.me, "worker_added", J.obj("worker" to name))
        J.obj("worker" to st.workerView(w, r.me))
    }
    get("$B/workers/{wid}") { r ->
        val l = r.list(); val w = r.worker(l); val st = r.store
        val wid = long_(w["id"])!!
        val jobs = st.jobsOf(long_(l["id"])!!)
        val dueBy = HashMap<String, Long>(); val paidBy = HashMap<String, Long>()
        val open = jobs.filter { j -> !truthy(j["closed"]) && st.daysOf(long_(j["id"])!!).any { long_(it["worker_id"]) == wid && !truthy(it["paid"]) } }
        for (j in open) st.settleRows(j, null, setOf(wid), emptyMap()).forEach { dueBy.add(st.curOf(j), long_(it["owed"]) ?: 0L) }
        val paid = jobs.flatMap { j -> st.paysOf(long_(j["id"])!!).flatMap { p ->
            (a(p["workers"]) ?: mutableListOf()).mapNotNull { o(it) }.filter { long_(it["worker_id"]) == wid }.map { e ->
                paidBy.add(st.curOf(j), long_(e["owed"]) ?: 0L)
                J.clone(e) as Row + mapOf("job_name" to j["name"], "job_id" to j["id"])
            } } }.sortedBy { s(it["paid_on"]) }
        val ls = st.lines.all { long_(it["worker_id"]) == wid && (it["job_id"] == null || st.liveJob(it["job_id"]) != null) }.sortedBy { s(it["date"]) }
        val owes = ls.filter { it["job_id"] == null && !truthy(it["paid"]) }.map { x ->
            J.obj("type" to "advance", "cents" to -(long_(x["cents"]) ?: 0L), "cur" to x["cur"], "date" to x["date"], "note" to x["note"]) }
        J.obj("worker" to st.workerView(w, r.me), "open" to open.map { J.obj("id" to it["id"], "name" to it["name"]) }.toMutableList(),
            "pays" to paid.toMutableList(), "lines" to ls.map { Store.pub(it) }.toMutableList(), "owes" to owes.toMutableList(),
            "record" to st.record(w), "due_by" to J.obj().apply { putAll(dueBy) }, "paid_by" to J.obj().apply { putAll(paidBy) }, "today" to r.today())
    }
    patch("$B/workers/{wid}") { r ->
        val l = r.list(write = true); val w = r.worker(l); val st = r.store
        if (r.body.containsKey("name")) w["name"] = r.str("name") ?: fail(400, "Add a Name")
        if (r.body.containsKey("phone")) w["phone"] = r.str("phone") ?: ""
        if (r.body.containsKey("note")) w["note"] = r.str("note") ?: ""
        val pb = r.str("pay_by")?.let { if (it == "hour") "hour" else "day" }
        if (pb != null && pb != (s(w["pay_by"]) ?: "day")) {
            st.record(w)["unpaid"]?.let { fail(409, "$it. Mark them paid first.") }
            w["pay_by"] = pb
            cents(r.body["rate"])?.takeIf { it > 0 }?.let { st.addRate(w, it, r.today()) }
        }
        st.crewNote(l, r.me, "worker_changed", J.obj("worker" to w["name"]))
        J.obj("worker" to st.workerView(w, r.me))
    }
    delete("$B/workers/{wid}") { r ->
        val l = r.list(write = true); val w = r.worker(l)
        if (!truthy(r.store.record(w)["can_delete"])) fail(409, "${r.store.record(w)["has"]}, so they can't be deleted")
        r.store.workers.delete(w, r.uid)
        r.store.crewNote(l, r.me, "worker_deleted", J.obj("worker" to w["name"]))
        J.obj("ok" to true)
    }
    post("$B/workers/{wid}/archive") { r ->
        val l = r.list(write = true); val w = r.worker(l)
        r.store.record(w)["unpaid"]?.let { fail(409, "$it. Pay or clear that first.") }
        w["archived"] = true
        r.store.crewNote(l, r.me, "worker_archived", J.obj("worker" to w["name"]))
        J.obj("worker" to r.store.workerView(w, r.me))
    }
    post("$B/workers/{wid}/restore") { r ->
        val l = r.list(write = true); val w = r.worker(l)
        w["archived"] = false
        r.store.crewNote(l, r.me, "worker_restored", J.obj("worker" to w["name"]))
        J.obj("worker" to r.store.workerView(w, r.me))
    }
    post("$B/workers/{wid}/rates") { r ->
        val l = r.list(write = true); val w = r.worker(l)
        val c = cents(r.body["rate"])?.takeIf { it > 0 } ?: fail(400, "Enter the rate")
        r.store.addRate(w, c, r.date("from_date") ?: r.today())
        r.store.crewNote(l, r.me, "rate_added", J.obj("worker" to w["name"], "cents" to c))
        J.obj("worker" to r.store.workerView(w, r.me))
    }
    patch("$B/workers/{wid}/rates/{rid}") { r ->
        val l = r.list(write = true); val w = r.worker(l)
        val rate = r.store.rates.live(r.id("rid"))?.takeIf { long_(it["worker_id"]) == long_(w["id"]) } ?: fail(404, "Rate not found")
        rate["cents"] = cents(r.body["rate"])?.takeIf { it > 0 } ?: fail(400, "Enter the rate")
        r.store.crewNote(l, r.me, "rate_fixed", J.obj("worker" to w["name"], "cents" to rate["cents"]))
        J.obj("worker" to r.store.workerView(w, r.me))
    }

    // ── advances, bonuses, deductions ──
    fun Req.line(l: Row): Row {
        val x = store.lines.live(id("lid")) ?: fail(404, "Line not found")
        if (long_(x["list_id"]) != long_(l["id"])) fail(404, "Line not found")
        if (truthy(x["paid"])) fail(409, "This is paid. Undo the payment to change it.")
        return x
    }
    /** Amount, date, note and (for an advance) the job of a line. */
    fun Req.lineFields(l: Row, x: Row) {
        x["cents"] = cents(body["amount"])?.takeIf { it > 0 } ?: fail(400, "Enter an amount")
        if (body.containsKey("date")) x["date"] = date("date") ?: today()
        if (body.containsKey("note")) x["note"] = s(body["note"]) ?: ""
        if (body.containsKey("job_id")) {
            val job = long_(body["job_id"])?.let { store.liveJob(it)?.takeIf { j -> long_(j["list_id"]) == long_(l["id"]) } ?: fail(404, "Job not found") }
            x["job_id"] = job?.get("id")
            x["cur"] = job?.let { store.curOf(it) } ?: store.listCur(l)
        }
    }
    post("$B/lines") { r ->
        val l = r.list(write = true)
        val kind = r.str("kind")?.takeIf { it in setOf("advance", "bonus", "deduction") } ?: fail(400, "Pick advance, bonus or deduction")
        val w = r.store.workers.live(r.body["worker_id"])?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Worker not found")
        val x: Row = J.obj("list_id" to l["id"], "worker_id" to w["id"], "kind" to kind, "date" to r.today(), "note" to "", "paid" to false,
            "job_id" to null, "cur" to r.store.listCur(l))
        r.lineFields(l, x)
        val row = r.store.lines.insert(x)
        r.store.crewNote(l, r.me, "${kind}_added", J.obj("worker" to w["name"], "job_id" to x["job_id"], "cents" to x["cents"]))
        J.obj("line" to Store.pub(row))
    }
    patch("$B/lines/{lid}") { r ->
        val l = r.list(write = true); val x = r.line(l)
        r.lineFields(l, x)
        r.store.crewNote(l, r.me, "${x["kind"]}_changed", J.obj("job_id" to x["job_id"], "cents" to x["cents"]))
        J.obj("line" to Store.pub(x))
    }
    delete("$B/lines/{lid}") { r ->
        val l = r.list(write = true); val x = r.line(l)
        r.store.lines.delete(x, r.uid)
        r.store.crewNote(l, r.me, "${x["kind"]}_deleted", J.obj("job_id" to x["job_id"], "cents" to x["cents"]))
        J.obj("ok" to true)
    }
}
