/*
 * Holds fixed text labels as composable lambdas, each built once when the object is first used and
 * then reused. Every value but one takes a RowScope receiver, so it fits a row-laid content slot
 * such as a Material 3 button's; none reads state, so each always draws the same text.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is one stored instance, so a caller passing it gets an equal parameter on every
 * recomposition, which lets Compose skip that content when nothing else changed.
 */
object ComposableSingletonsKidPeople {
    internal val addButton119: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Add")
    }

    /**
     * Several properties show the same "Cancel" or "Save" text but are separate instances;
     * swapping one for another with the same text leaves the screen unchanged.
     */
    internal val cancelButton117: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val closeButton186: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Close")
    }

    internal val doneButton209: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    internal val copyButton208: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Copy")
    }

    internal val saveButton245: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    internal val cancelButton243: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    /**
     * Labels are plain literals rather than string resources, so the device language does not
     * change them.
     */
    internal val signOutAllDevicesButton241: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Sign Out All Their Devices")
    }

    internal val cancelButton268: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val takePhotoButton263: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Take Photo")
    }

    internal val choosePhotoButton264: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Choose Photo")
    }

    internal val removePhotoButton266: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove Photo")
    }

    internal val removeButton272: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove")
    }

    internal val cancelButton271: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val saveButton296: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    internal val cancelButton295: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    /**
     * This lambda has no RowScope receiver, so it cannot be passed where a RowScope content lambda
     * is expected.
     */
    internal val newPasswordField290: @Composable () -> Unit = @Composable {
        Text(text = "New Password")
    }

    internal val removeUsernamePasswordButton293: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove Username & Password")
    }

    internal val removeButton300: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove")
    }

    internal val cancelButton299: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val turnOffButton319: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Turn Off")
    }

    internal val closeButton317: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Close")
    }

    internal val newPasscodeButton318: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "New Passcode")
    }

    internal val saveButton337: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    internal val cancelButton333: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val makeTeenButton363: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Make Teen")
    }

    /**
     * No style is set, so the font and color come from the surrounding theme and slot, such as a
     * button's content color.
     */
    internal val notNowButton362: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Not Now")
    }
}
