package com.obbetro.app.update

import com.obbetro.app.MainActivity

// MainActivity klassiga havola saqlanadi.
private val keepMain = MainActivity::class
