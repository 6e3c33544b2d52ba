package com.obbetro.app

import com.obbetro.shared.J.obj

/** Post a list operation to `path` and toast `msg`. */
internal suspend fun MainActivity.runListOp(path: String, msg: String) {
    // The body is empty, so path alone selects the operation.
    w("POST", path, obj())
    note(msg)
}
