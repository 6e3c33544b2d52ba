package com.obbetro.app.ui
