/*
 * Holds Glance widget fragments as single reusable lambdas: a bold plus glyph, a fixed Note, a
 * two-button row tied to quickAdd and voiceAdd, a prompt that starts MainActivity, an empty body
 * and two full-size tiles. Each fragment reads only shared colour constants and drawable
 * resources, so none keeps state and they can be composed in any order.
 */
package com.obbetro.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsWidgets {
    @JvmField
    internal var `lambda-1`: @Composable() (() -> Unit) =
        { Text("+", style = TextStyle(color = ON_ACCENT, fontSize = 20.sp, fontWeight = FontWeight.Bold)) }

    @JvmField
    internal var `lambda-2`: @Composable() (() -> Unit) =
        { Note("All Clear for Today") }

    /**
     * Both buttons use defaultWeight, so they split the row's spare width equally around the 10 dp
     * spacer, and the fixed 40 dp height keeps them level whatever their content.
     */
    @JvmField
    internal var `lambda-3`: @Composable() (RowScope.() -> Unit) = {
        Row(
            modifier = GlanceModifier.defaultWeight()
                .height(40f.dp)
                .background(ImageProvider(R.drawable.widget_grad_btn))
                .clickable(quickAdd()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("+  Add", style = TextStyle(color = INK, fontSize = 15.sp, fontWeight = FontWeight.Bold))
        }
        Spacer(GlanceModifier.width(10.dp))
        Row(
            modifier = GlanceModifier.defaultWeight()
                .height(40f.dp)
                .background(ImageProvider(R.drawable.widget_card_sm))
                .clickable(voiceAdd()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description leaves the mic icon unannounced, and the Say it text
            // beside it labels the button.
            Image(ImageProvider(R.drawable.widget_mic), contentDescription = null, modifier = GlanceModifier.size(20.dp))
            Spacer(GlanceModifier.width(8.dp))
            Text("Say it", style = TextStyle(color = TXT, fontSize = 15.sp, fontWeight = FontWeight.Bold))
        }
    }

    /**
     * Header and Note both get an action that starts MainActivity, so tapping either opens that
     * activity, and the last Header argument is passed as null.
     */
    @JvmField
    internal var `lambda-4`: @Composable() (ColumnScope.() -> Unit) = {
        Header("List", "ObbeTro", actionStartActivity<MainActivity>(), null)
        Note("Open ObbeTro to Sign In", actionStartActivity<MainActivity>())
    }

    /**
     * This is an empty body that emits no Glance nodes.
     */
    @JvmField
    internal var `lambda-5`: @Composable() (() -> Unit) = {}

    /**
     * Padding comes after background in the chain, so the gradient covers the whole tile while the
     * text is inset by 6 dp.
     */
    @JvmField
    internal var `lambda-6`: @Composable() (() -> Unit) = {
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ImageProvider(R.drawable.widget_grad_tile))
                .padding(6.dp)
                .clickable(quickAdd()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("+", style = TextStyle(color = INK, fontSize = 26.sp, fontWeight = FontWeight.Normal))
            Text("Quick Add", style = TextStyle(color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1)
        }
    }

    /**
     * The layout matches the quick add tile, but it has the card background, a lock icon, and a
     * tap that passes "#/vault" to openApp.
     */
    @JvmField
    internal var `lambda-7`: @Composable() (() -> Unit) = {
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ImageProvider(R.drawable.widget_card_sm))
                .padding(6.dp)
                .clickable(openApp("#/vault")),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(ImageProvider(R.drawable.widget_lock), contentDescription = null, modifier = GlanceModifier.size(26.dp))
            Spacer(GlanceModifier.height(6.dp))
            Text("Vault", style = TextStyle(color = TXT, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        }
    }
}
