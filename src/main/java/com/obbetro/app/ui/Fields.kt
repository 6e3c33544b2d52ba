/*
 * Provides the app's one-line outlined text fields. `tfColors` maps the current palette onto
 * Material text field colours. `LineField` draws the field itself. `Field` and `PlainField` are
 * thin public wrappers: each merges its alias parameters into one value and forwards to
 * `LineField`. `Field` can mask its text and run a keyboard action, while `PlainField` never masks
 * and instead adds a placeholder and a content description.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Text field colours from the palette: card fill, line border, accent when focused. */
@Composable
fun tfColors(): TextFieldColors {
    // The palette is read from the composition at the call site, so the colours follow whichever
    // palette is provided above the field.
    val p = LocalPalette.current
    // Text, placeholder and container colours are the same whether focused or not. Only the
    // border, label and cursor take the accent, so focus shows as a colour change on the outline
    // and label.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = p.text, unfocusedTextColor = p.text, cursorColor = p.accent,
        focusedBorderColor = p.accent, unfocusedBorderColor = p.line,
        focusedLabelColor = p.accent, unfocusedLabelColor = p.muted,
        focusedPlaceholderColor = p.muted, unfocusedPlaceholderColor = p.muted,
        focusedContainerColor = p.card, unfocusedContainerColor = p.card,
    )
}

/** The one-line outlined field both [Field] and [PlainField] draw. */
@Composable
private fun LineField(
    value: String, onChange: (String) -> Unit, label: String, modifier: Modifier, placeholder: String?,
    keyboard: KeyboardType, secret: Boolean, ime: ImeAction?, onIme: (() -> Unit)?, tag: String?, description: String?,
) {
    // The explicit IME action wins; otherwise a handler gives Done and no handler gives Default.
    // For example, Field with onDone and no action shows Done, while PlainField passes neither, so
    // it gets Default and its key action does nothing. The semantics description is only added
    // when non-null.
    OutlinedTextField(
        value, onChange,
        modifier.fillMaxWidth().tagIf(tag)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ime ?: if (onIme != null) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions { onIme?.invoke() },
        shape = Design.shape(chamfer6, 12.dp),
        colors = tfColors(),
    )
}

/**
 * Labelled one-line field. [password] (or [isPassword] / [secret]) hides the text; [onDone] (or
 * [onImeAction]) runs on the keyboard's action key. [tag] (else [contentType]) is the test tag.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType = KeyboardType.Text,
    tag: String? = null,
    password: Boolean = false,
    onDone: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    secret: Boolean = false,
    contentType: String? = null,
    onImeAction: (() -> Unit)? = null,
    action: ImeAction? = null,
) = LineField(value, onChange, label, modifier, null, keyboard, password || isPassword || secret, action,
    onDone ?: onImeAction, tag ?: contentType, null)

/** One-line field with a label and an optional [placeholder]; [tag], [testTag] or [id] is the test tag. */
@Composable
fun PlainField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    tag: String? = null,
    testTag: String? = null,
    id: String? = null,
    kb: KeyboardType? = null,
    contentDescription: String? = null,
) = LineField(value, onChange, label, modifier, placeholder, kb ?: keyboard, false, null, null, tag ?: testTag ?: id,
    contentDescription)
