package com.obbetro.app.ui

/** Chiave tipizzata: [Head] o [Item], ciascuno col proprio id. */
sealed class Tok {
    /**
     * Head(1) and Item(1) differ, because equality includes the subclass.
     */
    data class Head(val id: Long) : Tok()
    data class Item(val id: Long) : Tok()
}
