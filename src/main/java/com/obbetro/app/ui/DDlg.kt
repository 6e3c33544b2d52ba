package com.obbetro.app.ui

/**
 * The dialogs that can be open for a decision question.
 */
internal sealed class DDlg {
    class Decide(val q: DecCore.Q, val onDone: (() -> Unit)? = null) : DDlg()
    class Option(val q: DecCore.Q, val o: DecCore.Opt) : DDlg()
    class RemoveOpt(val q: DecCore.Q, val o: DecCore.Opt) : DDlg()
    class Edit(val q: DecCore.Q) : DDlg()
    class More(val q: DecCore.Q) : DDlg()
    /**
     * An object, since the summary dialog needs no question or option.
     */
    object Summary : DDlg()
}
