package com.obbetro.app.ui

/** The visual kinds of a button. */
enum class BtnKind {
    Primary,
    Plain,
    Text,
    Danger,
    TextDanger,
    TextMuted,
}
