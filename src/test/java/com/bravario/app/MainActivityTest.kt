/*
 * Compose UI tests for the main screen under Robolectric. They cover the licence card and
 * activation dialog, the purchase link, the arm and disarm flow with its stored state, and the
 * battery settings shortcut. Licensed tests write the licence flag straight into shared
 * preferences and recreate the activity so it is read afresh. Started activities, services and
 * permission requests are read back from Robolectric shadows rather than really launched.
 */
package com.bravario.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    // Behind the licence check: the test stores the licence state, then the screen starts anew
    private fun licensed() {
        app.getSharedPreferences("bravario_license", Context.MODE_PRIVATE).edit().putBoolean("activated", true).commit()
        rule.activityRule.scenario.recreate()
    }

    /**
     * Scrolls to the node before clicking, because the control may lie outside the visible part of
     * the screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    @Test
    fun launchShowsStandbyAndActivationCard() {
        shows("STANDBY")
        rule.onNodeWithText("🔓 Activate Full Version").assertExists()
    }

    @Test
    fun activationRefusesEmptyAndUnconfirmedKeysUntilCancel() {
        // Without a licence, this test reaches the activation dialog through its Activate button
        // after tapping ARM.
        tap("ARM")
        rule.onNodeWithText("Activate").performClick()
        shows("License Activation")
        // This key is expected to be refused, so the dialog stays open and the licence is still
        // not activated.
        rule.onNode(hasSetTextAction()).performTextInput("BRAVA-1234")
        rule.onNodeWithText("Activate").performClick()
        shows("License Activation")
        assertFalse(License(app).isActivated())
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("License Activation").assertDoesNotExist()
    }

    @Test
    fun buyOpensPurchasePage() {
        tap("🔓 Activate Full Version")
        rule.onNodeWithText("Buy via PayPal/FPX").performClick()
        // The buy button is expected to start an activity whose data is the purchase address.
        assertEquals("https://service.example/api/purchase", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun firstArmAsksForNotificationsAndStartsService() {
        licensed()
        // The first ARM on a licensed screen moves from standby to monitoring and starts the
        // service.
        tap("ARM")
        shows("MONITORING")
        assertEquals(ForeverService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        rule.activityRule.scenario.onActivity {
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test
    fun armAndDisarmAreStoredAndSurviveRestart() {
        licensed()
        tap("ARM")
        // A second tap moves from monitoring to armed.
        tap("ARM")
        shows("ARMED")
        // A parked reading is stored so the test can check that DISARM clears it along with the
        // armed flag.
        Storage(app).setParked(floatArrayOf(0f, 0f, 9.8f))
        tap("DISARM")
        shows("MONITORING")
        assertFalse(Storage(app).isArmed())
        assertNull(Storage(app).getParked())
        tap("ARM")
        // The armed state is stored, so it is expected to come back after the activity is
        // recreated.
        rule.activityRule.scenario.recreate()
        shows("ARMED")
    }

    @Test
    fun settingsOpensBatteryOptimisationScreen() {
        tap("Settings")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        // The request names the app's own package, so only this app is exempted.
        assertEquals("package:com.bravario.app", intent.dataString)
    }
}
