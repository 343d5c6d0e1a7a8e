/*
 * Runs the service under Robolectric with a shadow accelerometer, and checks which channel its
 * notification with id 9999 is posted on after a simulated crash. Each test creates and starts an
 * armed service. It then feeds a flat reading and a sideways jolt, waits 8 seconds, sends a
 * follow-up reading and waits 2 seconds more. Time passes only by idling the main looper.
 */
package com.bravario.app

import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ForeverServiceTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
    // The armed flag is stored before the service is created, so the service starts armed; the
    // lambda ignores the Storage result it receives.
    private val service = Storage(app).setArmed(true).let { Robolectric.buildService(ForeverService::class.java).create().startCommand(0, 1) }

    @After
    fun stop() { service.destroy() }

    private fun read(vararg xyz: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, xyz).build())
    // Delayed work posted by the service runs only when the test advances the looper's clock here.
    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun shown() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(9999)

    // parked flat, a jolt, and 8 seconds later the reading that the 2-second watch sees
    private fun impactThen(vararg xyz: Float) {
        read(0f, 0f, 9.8f)
        read(6f, 0f, 9.8f)
        after(8000)
        read(*xyz)
        after(2000)
    }

    @Test
    fun impactThenMovementRaisesFullScreenAlarmUntilDisarmed() {
        // The follow-up differs from the parked reading by 3 on one axis, and the test expects
        // this to count as movement.
        impactThen(0f, 3f, 9.3f)
        assertEquals("bravario_alert", shown().channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(shown().fullScreenIntent).savedIntent.component!!.className)
        // Only the stored flag is changed, with no call to the service, yet the notification is
        // expected back on the service channel.
        Storage(app).setArmed(false)
        assertEquals("bravario_service", shown().channelId)
    }

    @Test
    fun impactThenSettledRaisesNoAlarm() {
        // Off the parked reading by just 0.2, this is expected to count as settled.
        impactThen(0.2f, 0f, 9.8f)
        assertEquals("bravario_service", shown().channelId)
    }
}
