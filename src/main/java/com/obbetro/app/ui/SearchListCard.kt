package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.o
import com.obbetro.shared.s

/** [text] with every case-insensitive occurrence of [q] marked in [bg] / [fg]. */
internal fun searchMark(text: String, q: String, bg: Color, fg: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    if (q.isBlank()) return@buildAnnotatedString
    var i = text.indexOf(q, ignoreCase = true)
    while (i >= 0) {
        addStyle(SpanStyle(background = bg, color = fg), i, i + q.length)
        i = text.indexOf(q, i + q.length, ignoreCase = true)
    }
}

/**
 * The body of one search result card: the list's name, then each hit with its context line
 * ([SearchRules.ctxLine]), the query [qq] marked in [accent] / [onAccent]. A hit opens the list
 * through [open]; a page, folder or trip hit first records where to jump ([SearchOpenSpecialClick]).
 */
@Composable
fun SearchListCard(cells: List<Any?>, p: Palette, m: Map<String, Any?>?, qq: String, accent: Color, onAccent: Color, open: (Map<String, Any?>?) -> Unit) {
    Text(searchMark(s(m?.get("name")) ?: "", qq, accent, onAccent), color = p.text, fontWeight = FontWeight.Bold)
    for (cell in cells) {
        val r = o(cell) ?: continue
        val special = r["page_id"] != null || r["folder_id"] != null || r["trip_id"] != null
        val click = remember(m, r, open) { SearchOpenSpecialClick(m, special, r) { open(m) } }
        Column(Modifier.fillMaxWidth().clickable(onClick = click).padding(vertical = 6.dp).testTag("srch-hit")) {
            Text(searchMark(s(r["text"]) ?: s(r["name"]) ?: "", qq, accent, onAccent), color = p.text, fontSize = 15.sp)
            SearchRules.ctxLine(r).takeIf { it.isNotEmpty() }?.let { Text(it, color = p.muted, fontSize = 12.sp) }
        }
    }
}
