package com.obbetro.app

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

/** The home-screen Quick Add tile: opens the app's quick add. */
class QuickAddWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { ComposableSingletonsWidgets.`lambda-6`() }
    }
}
