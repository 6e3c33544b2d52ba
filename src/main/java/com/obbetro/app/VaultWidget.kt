package com.obbetro.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

/** The home-screen Vault widget. */
class VaultWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Every instance of the widget shows the same content, whatever its id.
        provideContent { VaultWidgetContent() }
    }
}

/** The Vault tile: opens the app's vault screen. */
@Composable
internal fun VaultWidgetContent() = ComposableSingletonsWidgets.`lambda-7`()
