/*
 * Robolectric smoke tests. They launch MainActivity through a Compose rule and check that the app
 * has its repo and shows the sign-in screen. They also check that the bundled travel data loads
 * and maps an airport code to a city.
 */
package com.obbetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.TravelData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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

    @Test fun theAppReadsItsOwnAssets() {
        // As the travel log loads its airport and airline names.
        assertTrue(TravelData.load(ApplicationProvider.getApplicationContext<AtApp>().applicationContext))
        // A load that returned true but left the table empty would fail here, since BOS must give
        // Boston.
        assertEquals("Boston", TravelData.cityOf("BOS"))
    }
}
