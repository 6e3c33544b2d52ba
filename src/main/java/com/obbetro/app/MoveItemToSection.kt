package com.obbetro.app

import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.idEq

// Move to section: PATCH the item's section, then say where it goes next time.
suspend fun MainActivity.moveItemToSection(it0: Map<String, Any?>, sectionId: Long?, d: Map<String, Any?>?) {
    // A null sectionId takes the item out of its section.
    w("PATCH", "/api/items/${it0["id"]}", J.obj("section_id" to sectionId))
    // The section name is looked up in the caller's d, not the PATCH reply.
    note(if (sectionId != null)
        "Moved to " + jobjs(d?.get("sections")).firstOrNull { idEq(it["id"], sectionId) }?.get("name") +
            ". Next time it goes there."
    else
        "Moved out of the section. Next time it stays put.")
}
