/*
 * Holds fixed material3 Text labels as fields, each a single lambda instance that callers can pass
 * to a composable slot on every recomposition without building a new one. Fields with a RowScope
 * receiver can run only inside a Row-style slot, while those with no receiver fit any composable
 * slot. Nothing here keeps state or depends on call order.
 */
package com.obbetro.app

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
    @JvmField
    internal var `lambda-1`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Clear Done"
        )
    }

    @JvmField
    internal var `lambda-2`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    @JvmField
    internal var `lambda-3`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Leave List"
        )
    }

    @JvmField
    internal var `lambda-4`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    /**
     * Unlike the RowScope labels before it, this one takes no receiver, so it can be placed in a
     * slot that is not laid out as a row.
     */
    @JvmField
    internal var `lambda-5`: @Composable() (() -> Unit) = {
        Text(
            "Leave List?"
        )
    }

    @JvmField
    internal var `lambda-6`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Restore"
        )
    }

    @JvmField
    internal var `lambda-7`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    @JvmField
    internal var `lambda-8`: @Composable() (() -> Unit) = {
        Text(
            "Restore This List?"
        )
    }

    @JvmField
    internal var `lambda-9`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Archive"
        )
    }

    @JvmField
    internal var `lambda-10`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    @JvmField
    internal var `lambda-11`: @Composable() (() -> Unit) = {
        Text(
            "Archive List?"
        )
    }

    @JvmField
    internal var `lambda-12`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Clear"
        )
    }

    @JvmField
    internal var `lambda-13`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    @JvmField
    internal var `lambda-14`: @Composable() (() -> Unit) = {
        Text(
            "Clear What Auto-Sort Learned?"
        )
    }

    /**
     * This is the only multi-sentence string here, and like the question in lambda-14 it takes no
     * receiver.
     */
    @JvmField
    internal var `lambda-15`: @Composable() (() -> Unit) = {
        Text(
            "It forgets the moves your household made. Section names and items already sorted still count."
        )
    }

    /**
     * Delete and Cancel repeat as three separate pairs from lambda-16 to lambda-21, and each field
     * is its own instance, so changing one leaves the others untouched.
     */
    @JvmField
    internal var `lambda-16`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Delete"
        )
    }

    @JvmField
    internal var `lambda-17`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    @JvmField
    internal var `lambda-18`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Delete"
        )
    }

    @JvmField
    internal var `lambda-19`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    @JvmField
    internal var `lambda-20`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Delete"
        )
    }

    @JvmField
    internal var `lambda-21`: @Composable() (RowScope.() -> Unit) = {
        Text(
            "Cancel"
        )
    }

    @JvmField
    internal var `lambda-22`: @Composable() (() -> Unit) = {
        Text(
            "Delete Repeating Task?"
        )
    }
}
