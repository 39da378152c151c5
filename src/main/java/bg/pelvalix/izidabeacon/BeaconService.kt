/*
 * Runs a foreground service that broadcasts an iBeacon advertisement over Bluetooth LE, driven by
 * START and STOP intents. On START, onStartCommand checks major and minor and posts an ongoing
 * notification through buildNotification. It then enters the foreground and calls
 * startAdvertising, which packs the beacon payload with buildIBeaconManufacturerData and starts
 * the system advertiser. The callback field is the shared state: startAdvertising stores it, and
 * stopAdvertising needs that same instance to end the advertisement. STOP and every failure path
 * end in stopSelf.
 */
package bg.pelvalix.izidabeacon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.nio.ByteBuffer
import java.util.UUID

class BeaconService : Service() {

    companion object {
        const val ACTION_START = "bg.pelvalix.izidabeacon.action.START"
        const val ACTION_STOP  = "bg.pelvalix.izidabeacon.action.STOP"

        const val EXTRA_MAJOR = "extra_major"
        const val EXTRA_MINOR = "extra_minor"

        private const val CHANNEL_ID = "beacon_channel"
        private const val NOTIF_ID = 1001

        private val FIXED_UUID: UUID =
            UUID.fromString("77073560-e18a-454b-810e-ec3a0ff0c66b")
    }

    /**
     * Holds the callback of the running advertisement; null means nothing is being advertised.
     */
    private var callback: AdvertiseCallback? = null

    /**
     * Lazy, so the system service is looked up on first use, once the service has a context.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bm.adapter
    }

    /**
     * Can be null when the adapter offers no LE advertiser; both users of this value return early
     * in that case.
     */
    private val advertiser: BluetoothLeAdvertiser? by lazy {
        bluetoothAdapter.bluetoothLeAdvertiser
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without an action does nothing, and START_NOT_STICKY keeps the
        // system from recreating the service for it.
        val action = intent?.action ?: return START_NOT_STICKY

        when (action) {
            ACTION_STOP -> {
                stopAdvertising()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_START -> {
                val major = intent.getIntExtra(EXTRA_MAJOR, 0)
                val minor = intent.getIntExtra(EXTRA_MINOR, 0)

                // Missing extras default to 0, so an intent lacking either value is rejected here
                // just like zero or negative ones.
                if (major <= 0 || minor <= 0) {
                    // ignorăm comanda invalidă, dar NU lăsăm serviciul blocat
                    stopAdvertising()
                    stopSelf()
                    return START_NOT_STICKY
                }

                val notif = buildNotification(
                    "Advertising iBeacon\n" +
                            "$FIXED_UUID  major=$major  minor=$minor"
                )
                // Foreground is entered before advertising starts, so the failure paths in
                // startAdvertising have a foreground state to remove.
                startForeground(NOTIF_ID, notif)

                startAdvertising(FIXED_UUID, major, minor)
                // START_STICKY lets the system recreate the service after it is killed; a
                // recreated service may get a null intent, which the check at the top returns on.
                return START_STICKY
            }
        }

        return START_NOT_STICKY
    }

    private fun startAdvertising(uuid: UUID, major: Int, minor: Int) {
        // Ends any earlier advertisement first, so a repeated START replaces it instead of adding
        // a second one.
        stopAdvertising()

        try {
            val adv = advertiser ?: run {
                stopSelf()
                return
            }

            val manufacturerData = buildIBeaconManufacturerData(
                uuid = uuid,
                major = major,
                minor = minor,
                txPower = (0xC5).toByte() // -59 dBm
            )

            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build()

            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addManufacturerData(0x4C, manufacturerData) // Apple
                .build()

            // The callback overrides nothing, so start results are not reported; it serves only as
            // the handle that stopAdvertising passes back.
            callback = object : AdvertiseCallback() {}

            adv.startAdvertising(settings, data, callback)

        } catch (_: SecurityException) {
            // Android poate arunca SecurityException dacă n-ai permisiunile necesare
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } catch (_: Throwable) {
            // orice altceva => oprim curat
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stopAdvertising() {
        val adv = advertiser ?: return
        // The field is cleared only after the stop call, so a later call does nothing.
        val cb = callback ?: return
        adv.stopAdvertising(cb)
        callback = null
    }

    private fun buildIBeaconManufacturerData(
        uuid: UUID,
        major: Int,
        minor: Int,
        txPower: Byte
    ): ByteArray {
        // 23 bytes: a 2-byte header, 16 for the UUID, 2 each for major and minor, and 1 for tx
        // power; 0x15 counts the 21 bytes after the header.
        val bb = ByteBuffer.allocate(23)
        bb.put(0x02.toByte()) // iBeacon type
        bb.put(0x15.toByte()) // length (21)

        // ByteBuffer is big-endian by default, so the UUID goes out most significant byte first.
        bb.putLong(uuid.mostSignificantBits)
        bb.putLong(uuid.leastSignificantBits)

        // Only the low 16 bits are written, high byte first: major 258 gives 0x01 then 0x02.
        bb.put(((major shr 8) and 0xFF).toByte())
        bb.put((major and 0xFF).toByte())

        bb.put(((minor shr 8) and 0xFF).toByte())
        bb.put((minor and 0xFF).toByte())

        bb.put(txPower)
        return bb.array()
    }

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; calling this on every START with the same
        // ID is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Beacon",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }

        // The collapsed text is fixed, while the expanded BigTextStyle shows the passed text with
        // the UUID, major and minor.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("IzidaBeacon is running")
            .setContentText("Advertising iBeacon")
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOngoing(true)
            .build()
    }
}
