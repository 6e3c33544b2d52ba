package com.obbetro.app.ui

/** The dialog currently shown by the UI. */
internal sealed class TDlg {
    /**
     * Object variants carry no data; each class variant holds the trip or item its dialog acts on.
     */
    object NewTrip : TDlg()
    // preset/copied/parsed: optional prefill for the trip form.
    class TripForm(val t: Trip, val preset: Trip? = null, val copied: Boolean = false,
                   val parsed: TravelParse.Result? = null) : TDlg()
    class Who(val t: Trip) : TDlg()
    class More(val t: Trip) : TDlg()
    class Sort(val opts: Map<String, String>, val cur: String, val pick: (String) -> Unit) : TDlg()
    class Leg(val tripId: Long, val leg: TLeg, val journey: String, val base: Trip? = null) : TDlg()
    class Booking(val tripId: Long, val b: TBooking) : TDlg()
    object Email : TDlg()
}
