package com.obbetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun appStartsAndShowsTheSignedOutScreen() {
        val app = ApplicationProvider.getApplicationContext<AtApp>()
        assertNotNull(app.repo)
        rule.onNodeWithTag("signin").assertExists()
    }
}
