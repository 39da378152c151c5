/*
 * Drives BeaconService under Robolectric by calling onStartCommand directly, then checks the
 * results through the shadow of the Bluetooth LE advertiser and the service's own shadow. Each
 * test builds the service with create() only and hands it START or STOP intents that carry
 * optional major and minor extras. After each intent it reads the advertiser's request count and
 * its last advertising data. The counts show that a repeated START does not advertise twice and
 * that STOP ends advertising. They also show that a START with a missing or zero value stops the
 * service without posting a foreground notification.
 */
package bg.pelvalix.izidabeacon

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the shadow afresh from the system Bluetooth manager; all
     * tests share the one application-wide advertiser.
     */
    private val advertiser
        get() = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeAdvertiser)

    @Before
    fun grant() {
        // Runs before every test, so each case starts with both Bluetooth permissions granted and
        // only the extras vary.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun intent(action: String, major: Int?, minor: Int?) = Intent(app, BeaconService::class.java).apply {
        this.action = action
        // A null major or minor leaves that extra out entirely, which is how the tests model a
        // missing value as opposed to a zero one.
        major?.let { putExtra(BeaconService.EXTRA_MAJOR, it) }
        minor?.let { putExtra(BeaconService.EXTRA_MINOR, it) }
    }

    /**
     * Calls onStartCommand by hand with flags 0 and start id 1, because buildService with create()
     * alone never delivers the intent.
     */
    private fun send(service: BeaconService, intent: Intent) = service.onStartCommand(intent, 0, 1)

    @Test
    fun startAdvertisesTheIBeaconAndStopEndsIt() {
        val start = intent(BeaconService.ACTION_START, 258, 772)
        val service = Robolectric.buildService(BeaconService::class.java, start).create().get()
        send(service, start)

        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(1, advertiser.advertisementRequestCount)
        val uuid = byteArrayOf(0x77, 0x07, 0x35, 0x60, 0xe1.toByte(), 0x8a.toByte(), 0x45, 0x4b,
            0x81.toByte(), 0x0e, 0xec.toByte(), 0x3a, 0x0f, 0xf0.toByte(), 0xc6.toByte(), 0x6b)
        // Major 258 is 0x0102 and minor 772 is 0x0304, so they appear big-endian as 01 02 03 04
        // right after the 16 bytes of the fixed uuid.
        val expected = byteArrayOf(0x02, 0x15) + uuid + byteArrayOf(0x01, 0x02, 0x03, 0x04, 0xC5.toByte())
        assertArrayEquals(expected, advertiser.lastAdvertisingData.manufacturerSpecificData[0x4C])

        // A second START while advertising is already running must not issue another request, so
        // the count stays at 1 even though the values differ.
        send(service, intent(BeaconService.ACTION_START, 5, 6))
        assertEquals(1, advertiser.advertisementRequestCount)

        send(service, intent(BeaconService.ACTION_STOP, null, null))
        // STOP brings the active request count from 1 back to 0.
        assertEquals(0, advertiser.advertisementRequestCount)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startWithoutValidMajorAndMinorStopsWithoutAdvertising() {
        // The first pair has a missing major and the second a zero minor; both must end in
        // stopSelf with no notification and no advertising.
        for ((major, minor) in listOf(null to 3, 7 to 0)) {
            val start = intent(BeaconService.ACTION_START, major, minor)
            val service = Robolectric.buildService(BeaconService::class.java, start).create().get()
            send(service, start)

            assertTrue(shadowOf(service).isStoppedBySelf)
            assertNull(shadowOf(service).lastForegroundNotification)
            assertEquals(0, advertiser.advertisementRequestCount)
        }

        // This service is built without an intent so that the valid START below is the first one
        // it sees.
        val running = Robolectric.buildService(BeaconService::class.java).create().get()
        send(running, intent(BeaconService.ACTION_START, 3, 1))
        // An invalid START on a service that has just started advertising with 3 and 1 still stops
        // it, leaving no active advertisement.
        send(running, intent(BeaconService.ACTION_START, 0, 1))
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertEquals(0, advertiser.advertisementRequestCount)
    }
}
