package com.obbetro.app

/** Runs the undo handed to the "Moved …" toast. */
internal suspend fun movedToastUndo(undoMove: suspend () -> Unit) { undoMove() }
