package com.obbetro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

// Общий composable «поле заметок + подсказчик».
@Composable
fun SmartNoteBox(
    value: String,
    onChange: (String) -> Unit,
    barTag: String,
    field: @Composable (value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    val enabled = SmartNotes.enabled(ctx)
    // Локальный TextFieldValue сохраняет курсор при внешнем изменении text.
    // Если родитель изменил значение — локальное состояние догоняет:
    // edit/applyTotal двигают курсор по нему,
    // и без синхронизации следующий символ встаёт на старое место.
    var tfv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // After an external change the cursor always moves to the end of the new text, and any
    // selection is dropped.
    if (tfv.text != value) tfv = TextFieldValue(value, TextRange(value.length))

    // Keyed on value so the lambda compares against the current external text; with a stale value,
    // a typed change back to an earlier text could skip onChange.
    val onTfvChange: (TextFieldValue) -> Unit = remember(enabled, value, onChange) {
        { new ->
            val edited = if (enabled) SmartNotes.edit(tfv, new) else new
            // The local state is stored before onChange, so when the parent echoes the same text
            // the resync below leaves the cursor alone.
            tfv = edited
            // onChange — только когда text отличается от внешнего значения.
            // При простом «смена курсора» text не меняется → ничего не уходит наверх.
            if (edited.text != value) onChange(edited.text)
        }
    }

    field(tfv, onTfvChange)

    val bar = if (enabled) SmartNotes.bar(tfv.text) else null
    if (bar != null) {
        val pal = LocalPalette.current
        Row(
            modifier = Modifier.fillMaxWidth().testTag(barTag),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take the remaining width, keeping the button at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                // Empty strings are skipped so no blank line takes up height.
                if (bar.text.isNotEmpty()) {
                    Text(
                        text = bar.text,
                        color = pal.muted,
                        fontSize = 13.sp,
                    )
                }
                if (bar.warn.isNotEmpty()) {
                    Text(
                        text = bar.warn,
                        color = pal.danger,
                        fontSize = 13.sp,
                    )
                }
            }
            // The insert button appears only when bar supplies a label. Its result is always sent
            // up, bypassing the text comparison.
            bar.button?.let { label ->
                TextButton(
                    onClick = {
                        val applied = SmartNotes.applyTotal(tfv)
                        tfv = applied
                        onChange(applied.text)
                    },
                    modifier = Modifier.testTag("$barTag-insert"),
                ) {
                    Text(label, color = pal.accent)
                }
            }
        }
    }
}
