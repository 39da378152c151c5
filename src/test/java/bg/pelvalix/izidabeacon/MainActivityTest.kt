/*
 * Runs MainActivity under Robolectric against a local MockWebServer and checks the register page,
 * the beacon page and the intents they send to BeaconService. The dispatcher answers /api/groups
 * with the groups response, optionally held back by a latch, and answers every other path with the
 * registration response. Both responses are mutable fields, so a test can swap them before the
 * request arrives. Setup writes the server address into the shared preferences, and
 * saveRegistration seeds those preferences as an already registered driver. The backend calls
 * complete on another thread, so tests poll with idleUntil, which advances the main looper until a
 * condition holds.
 */
package bg.pelvalix.izidabeacon

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = MockWebServer()
    /**
     * A latch with count 0 lets the groups response through at once; a test replaces it with a
     * count of 1 to hold that response back.
     */
    private var groupsGate = CountDownLatch(0)
    /**
     * Var fields that the dispatcher reads at request time, so a test can reassign them before the
     * request arrives.
     */
    private var groups = MockResponse().setBody("""{"groups":[{"id":4,"name":"Група А"},{"id":9,"name":"Група Б"}]}""")
    private var registered = MockResponse().setBody("""{"major":9,"minor":2,"name":"Иван Петров"}""")

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("izida_prefs", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path != "/api/groups") return registered
                // Blocks the server thread for at most 10 seconds, so a gate that is never
                // released delays the response instead of hanging the suite.
                groupsGate.await(10, TimeUnit.SECONDS)
                return groups
            }
        }
        server.start()
        prefs.edit().putString("backend_url", server.url("/").toString().trimEnd('/')).apply()
    }

    @After
    fun stopBackend() = server.shutdown()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)
    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()
    private fun MainActivity.shows(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** Runs the main looper, with its animations, until the background call has posted what [done] waits for. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 400 rounds, each advancing one second of looper time and then sleeping 25 ms of
        // real time. The sleep gives the background thread a chance to post; the loop gives up
        // after roughly 10 seconds of sleeping.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun dialogTexts(): Pair<String, String> {
        // Returns the most recently shown dialog and reads the title and message views of an
        // AlertDialog from it.
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString() to
            dialog.findViewById<TextView>(android.R.id.message).text.toString()
    }

    private fun chooseInChangeDialog(activity: MainActivity, item: Int) {
        // Opens the change dialog, clicks the list row at index item, then idles one second so the
        // resulting page switch runs.
        activity.view<View>(R.id.btnReRegister).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Marks the driver as registered with major 9, minor 2 and the same name the mock backend
     * returns, so launch() opens straight on the beacon page.
     */
    private fun saveRegistration(advertising: Boolean = false) = prefs.edit()
        .putBoolean("registered", true).putBoolean("ever_registered", true).putBoolean("advertising", advertising)
        .putInt("major", 9).putInt("minor", 2).putString("driverName", "Иван Петров").apply()

    private fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun firstStartShowsTheRegisterPageAndAsksForPermissions() {
        // Holds the groups response back, so the first-start assertions see the page before any
        // group loading has finished.
        groupsGate = CountDownLatch(1)
        val activity = launch()

        assertTrue(activity.shows(R.id.pageRegister))
        assertFalse(activity.shows(R.id.pageBeacon))
        assertEquals("Моля, регистрирай се.", activity.text(R.id.tvStatus))
        assertEquals("+359 ", activity.text(R.id.etPhone))
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS)))
        // Releases the held request so the server thread can answer before shutdown.
        groupsGate.countDown()
    }

    @Test
    fun groupsFillTheGroupFieldAndTheChoiceIsKept() {
        val activity = launch()
        val field = activity.view<android.widget.AutoCompleteTextView>(R.id.etGroup)
        // The group field gets its adapter only once the groups response has been posted back to
        // the main thread.
        idleUntil { field.adapter != null }

        assertEquals(listOf("Група А", "Група Б"), (0 until field.adapter.count).map { field.adapter.getItem(it) })
        // Position 1 is "Група Б", whose id 9 is what the preference must hold.
        field.onItemClickListener.onItemClick(null, null, 1, 1)
        assertEquals(9, prefs.getInt("groupId", -1))
    }

    @Test
    fun aFailingBackendShowsTheGroupsError() {
        // A 503 response makes the status text show that HTTP code.
        groups = MockResponse().setResponseCode(503)
        val activity = launch()
        idleUntil { activity.text(R.id.tvStatus) == "Не мога да заредя групите (HTTP 503)." }
    }

    @Test
    fun thePhoneKeepsThePrefixAndTheNationalDigits() {
        val activity = launch()
        activity.view<TextView>(R.id.etPhone).text = "0888123456"
        // The "+359 " prefix stays, and the leading national 0 of "0888123456" is dropped.
        assertEquals("+359 888123456", activity.text(R.id.etPhone))
        activity.view<TextView>(R.id.etPhone).text = "+359 "
        // Appending after the bare prefix must also drop the national 0.
        activity.view<android.widget.EditText>(R.id.etPhone).text.append("0888123456")
        assertEquals("+359 888123456", activity.text(R.id.etPhone))
    }

    private fun fillForm(activity: MainActivity, first: String, phone: String?) {
        val field = activity.view<android.widget.AutoCompleteTextView>(R.id.etGroup)
        idleUntil { field.adapter != null }
        // Always picks group 9, so registration requests carry groupId 9.
        field.onItemClickListener.onItemClick(null, null, 1, 1)
        activity.view<TextView>(R.id.etFirstName).text = first
        activity.view<TextView>(R.id.etLastName).text = "Петров"
        // A null phone leaves whatever text the activity loaded into the phone field.
        phone?.let { activity.view<TextView>(R.id.etPhone).text = it }
        activity.view<View>(R.id.btnRegister).performClick()
    }

    @Test
    fun registeringShowsTheBeaconPageWithMajorAndMinor() {
        val activity = launch()
        fillForm(activity, "Иван", "0888123456")
        idleUntil { activity.shows(R.id.pageBeacon) }

        assertEquals("✅ Регистриран като: Иван Петров", activity.text(R.id.tvSuccess))
        assertEquals("Major: 9   Minor: 2", activity.text(R.id.tvMajorMinor))
        // The first recorded request is the groups fetch; the second is the registration body
        // checked below.
        server.takeRequest()
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("Иван", sent.getString("firstName"))
        assertEquals("Петров", sent.getString("lastName"))
        // The space after the prefix is removed from what is sent, so "+359 888123456" goes out as
        // "+359888123456".
        assertEquals("+359888123456", sent.getString("phoneUuid"))
        assertEquals(9, sent.getInt("groupId"))
    }

    @Test
    fun aSavedPhoneIsSentWithoutTheNationalZero() {
        // A saved phone that still contains the national zero must be normalised both on load and
        // on send.
        prefs.edit().putString("last_phone", "+359 0888123456").apply()
        val activity = launch()
        fillForm(activity, "Иван", null)
        idleUntil { activity.shows(R.id.pageBeacon) }
        server.takeRequest()
        assertEquals("+359888123456", JSONObject(server.takeRequest().body.readUtf8()).getString("phoneUuid"))
    }

    @Test
    fun aBadFormIsRefusedBeforeTheBackend() {
        val activity = launch()
        // A blank first name is refused by local validation, as is the two-digit phone that
        // follows.
        fillForm(activity, " ", "0888123456")
        assertEquals("Моля, въведи име и фамилия.", activity.text(R.id.tvStatus))
        fillForm(activity, "Иван", "12")
        assertEquals("Моля, въведи валиден телефон (+359 8xxxxxxxx).", activity.text(R.id.tvStatus))
        // The only request the server sees is the groups fetch, so neither bad form reached the
        // backend.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun refusalsOfTheBackendShowADialog() {
        // With a 409 response, the dialog title is fixed and the message is taken from the detail
        // field of the body.
        registered = MockResponse().setResponseCode(409).setBody("""{"detail":"Телефонът вече е регистриран."}""")
        val activity = launch()
        fillForm(activity, "Иван", "0888123456")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Вече е регистриран" to "Телефонът вече е регистриран.", dialogTexts())

        // A major of 0 with no name counts as an invalid reply, so the page stays on registration.
        registered = MockResponse().setBody("""{"major":0,"minor":2}""")
        // Clears the previous dialog so the wait below only ends when a new dialog appears.
        ShadowDialog.reset()
        activity.view<View>(R.id.btnRegister).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Грешка" to "Сървърът върна невалидни Major/Minor.", dialogTexts())
        assertTrue(activity.shows(R.id.pageRegister))
    }

    @Test
    fun startNeedsPermissionsAndARegistrationThenStartsTheService() {
        saveRegistration()
        val activity = launch()
        activity.view<View>(R.id.btnStart).performClick()
        // Without the permissions granted, the first tap only shows the permissions dialog.
        assertEquals("Разрешения", dialogTexts().first)

        grantAll()
        activity.view<View>(R.id.btnStart).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(BeaconService.ACTION_START, started.action)
        // The default of 0 in getIntExtra makes a missing extra fail the check, since the saved
        // values are 9 and 2.
        assertEquals(9, started.getIntExtra(BeaconService.EXTRA_MAJOR, 0))
        assertEquals(2, started.getIntExtra(BeaconService.EXTRA_MINOR, 0))
        assertEquals("\uD83D\uDCE1 Излъчва iBeacon", activity.text(R.id.tvBeaconInfo))

        // Clearing the registered flag alone is enough to make Start refuse with the
        // not-registered dialog.
        prefs.edit().putBoolean("registered", false).apply()
        activity.view<View>(R.id.btnStart).performClick()
        assertEquals("Не е регистриран", dialogTexts().first)
    }

    @Test
    fun stopSendsStopAndShowsReady() {
        // Seeds the registration as already advertising, so the page opens in the broadcasting
        // state.
        saveRegistration(advertising = true)
        val activity = launch()
        activity.view<View>(R.id.btnStop).performClick()

        assertEquals(BeaconService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        // After Stop, the info text returns to the ready state.
        assertEquals("Готов за iBeacon излъчване", activity.text(R.id.tvBeaconInfo))
    }

    @Test
    fun changeGoesBackOrStartsANewDriver() {
        saveRegistration(advertising = true)
        val activity = launch()
        // Item 0 of the change dialog leaves the beacon page in place.
        chooseInChangeDialog(activity, 0)
        assertTrue(activity.shows(R.id.pageBeacon))

        // Item 1 starts a new driver: it switches to the register page, clears registered and
        // sends a STOP to the service.
        chooseInChangeDialog(activity, 1)
        assertTrue(activity.shows(R.id.pageRegister))
        assertFalse(activity.shows(R.id.pageBeacon))
        assertEquals("Регистрация (нов шофьор)", activity.text(R.id.tvStatus))
        assertFalse(prefs.getBoolean("registered", true))
        // The safe call turns a missing started service into a plain assertion failure instead of
        // an exception.
        assertEquals(BeaconService.ACTION_STOP, shadowOf(app).nextStartedService?.action)

        activity.view<View>(R.id.btnBackToBeacon).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.shows(R.id.pageBeacon))
    }

    @Test
    fun reopeningKeepsTheRegistrationPhoneAndGroup() {
        // The first activity registers and starts advertising, so the preferences hold everything
        // the second launch restores.
        val first = launch()
        fillForm(first, "Иван", "0888123456")
        idleUntil { first.shows(R.id.pageBeacon) }
        grantAll()
        first.view<View>(R.id.btnStart).performClick()

        val activity = launch()
        // The group name is filled in only after the groups load returns, so the wait goes on
        // until the saved id 9 resolves to "Група Б".
        idleUntil { activity.text(R.id.etGroup) == "Група Б" }
        assertTrue(activity.shows(R.id.pageBeacon))
        assertEquals("✅ Регистриран като: Иван Петров", activity.text(R.id.tvSuccess))
        assertEquals("Major: 9   Minor: 2", activity.text(R.id.tvMajorMinor))
        assertEquals("\uD83D\uDCE1 Излъчва iBeacon", activity.text(R.id.tvBeaconInfo))
        // The saved phone is shown in the field's display form, with the prefix and a space.
        assertEquals("+359 888123456", activity.text(R.id.etPhone))
    }
}
