/*
 * Runs a two-page driver screen: a registration form that posts name, phone and chosen group to a
 * backend, and a beacon page that starts or stops BeaconService with the major and minor values
 * the backend returned. Registration state, issued major/minor, driver name, chosen group and last
 * phone all live in a private SharedPreferences file. syncUiFromState reads that file to choose
 * the visible page, so each state change writes prefs first and then calls it. Network calls run
 * on plain background threads and hand results back through runOnUiThread, while a TextWatcher
 * keeps the phone field in a "+359 " form as the user types.
 */
package bg.pelvalix.izidabeacon

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView

    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var etPhone: EditText
    private lateinit var etGroup: AutoCompleteTextView
    private lateinit var btnRegister: MaterialButton
    private lateinit var btnBackToBeacon: MaterialButton

    private lateinit var pageRegister: LinearLayout
    private lateinit var pageBeacon: LinearLayout

    private lateinit var tvSuccess: TextView
    private lateinit var tvBeaconInfo: TextView
    private lateinit var tvMajorMinor: TextView
    private lateinit var btnReRegister: MaterialButton
    private lateinit var btnStart: MaterialButton
    private lateinit var btnStop: MaterialButton

    /**
     * One client is shared by the groups request and the registration request.
     */
    private val http = OkHttpClient()

    /**
     * A getter, so the base address is read from prefs on each access and a stored "backend_url"
     * takes effect on the next request; without it the built-in default is used.
     */
    private val backendUrl get() = prefs.getString("backend_url", null) ?: "https://backend.example"
    private val backendGroupsUrl get() = "$backendUrl/api/groups"
    private val backendRegisterUrl get() = "$backendUrl/api/driver/register"

    /**
     * Lazy because getSharedPreferences needs the Activity's context, which is not ready while
     * fields are initialised.
     */
    private val prefs by lazy { getSharedPreferences("izida_prefs", MODE_PRIVATE) }

    /**
     * groupNames and groupIds are parallel lists: index i of one names the id at index i of the
     * other, and the dropdown position indexes both.
     */
    private var groupNames: List<String> = emptyList()
    private var groupIds: List<Int> = emptyList()
    /**
     * Null means no group chosen; it is restored from prefs in onCreate and saved only when the
     * user picks an item.
     */
    private var selectedGroupId: Int? = null

    /**
     * Guards against re-entry: setText inside afterTextChanged fires the watcher again, and this
     * flag makes that nested call return at once.
     */
    private var isFormattingPhone: Boolean = false

    /**
     * The result callback is empty; permissions are checked again when the user taps start.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvStatus = findViewById(R.id.tvStatus)

        etFirstName = findViewById(R.id.etFirstName)
        etLastName = findViewById(R.id.etLastName)
        etPhone = findViewById(R.id.etPhone)
        etGroup = findViewById(R.id.etGroup)
        btnRegister = findViewById(R.id.btnRegister)
        btnBackToBeacon = findViewById(R.id.btnBackToBeacon)

        pageRegister = findViewById(R.id.pageRegister)
        pageBeacon = findViewById(R.id.pageBeacon)

        tvSuccess = findViewById(R.id.tvSuccess)
        tvBeaconInfo = findViewById(R.id.tvBeaconInfo)
        tvMajorMinor = findViewById(R.id.tvMajorMinor)
        btnReRegister = findViewById(R.id.btnReRegister)
        btnStart = findViewById(R.id.btnStart)
        btnStop = findViewById(R.id.btnStop)

        // The prefs default is -1, and takeIf turns it or any other non-positive value into null,
        // matching loadGroups, which keeps only ids above zero.
        selectedGroupId = prefs.getInt("groupId", -1).takeIf { it > 0 }

        // On first launch the field gets the bare prefix; later launches restore the text saved by
        // onRegister.
        val lastPhone = prefs.getString("last_phone", null)
        if (lastPhone == null) {
            etPhone.setText("+359 ")
        } else {
            etPhone.setText(lastPhone)
        }
        // Installed after the initial setText, so restoring the saved text does not pass through
        // the formatter.
        installBgPhoneFormatter(etPhone)

        requestAllNeededPermissionsIfMissing()

        btnRegister.setOnClickListener { onRegister() }
        btnBackToBeacon.setOnClickListener { showBeaconPage(true) }

        btnStart.setOnClickListener { onStartBeacon() }
        btnStop.setOnClickListener { onStopBeacon() }

        btnReRegister.setOnClickListener { showChangeDialog() }

        // loadGroups returns at once and fills the dropdown later; the page choice below does not
        // wait for it.
        loadGroups()
        // No animation on start, so the right page simply appears.
        syncUiFromState(animate = false)
    }

    private fun isRegistered(): Boolean = prefs.getBoolean("registered", false)

    /**
     * This flag only records what the start and stop buttons last did; it does not query the
     * service.
     */
    private fun isAdvertising(): Boolean = prefs.getBoolean("advertising", false)

    private fun setAdvertisingState(on: Boolean) {
        prefs.edit().putBoolean("advertising", on).apply()
        updateAdvertisingUi()
    }

    private fun updateAdvertisingUi() {
        tvBeaconInfo.text = if (isAdvertising()) {
            "\uD83D\uDCE1 Излъчва iBeacon"
        } else {
            "Готов за iBeacon излъчване"
        }
    }

    /**
     * Shows 0 for both values when nothing has been stored yet or after a new-driver reset.
     */
    private fun updateBeaconInfoFromPrefs() {
        val major = prefs.getInt("major", 0)
        val minor = prefs.getInt("minor", 0)
        tvMajorMinor.text = "Major: $major   Minor: $minor"
    }

    /**
     * The "registered" pref alone picks the page: registered shows the beacon page with stored
     * major, minor and name, otherwise the form is shown.
     */
    private fun syncUiFromState(animate: Boolean) {
        val reg = isRegistered()
        if (reg) {
            btnBackToBeacon.visibility = View.GONE

            updateBeaconInfoFromPrefs()
            updateAdvertisingUi()

            val driverName = prefs.getString("driverName", null)
            if (!driverName.isNullOrBlank()) tvSuccess.text = "✅ Регистриран като: $driverName"
            else tvSuccess.text = "✅ Регистриран"

            showBeaconPage(animate)
            setStatus(" ")
        } else {
            // "ever_registered" is set by the first successful registration and left untouched by
            // startNewDriverRegistration, so the back button stays available after a reset.
            val everRegistered = prefs.getBoolean("ever_registered", false)
            btnBackToBeacon.visibility = if (everRegistered) View.VISIBLE else View.GONE

            showRegisterPage(animate)
            setStatus(if (everRegistered) "Регистрация (нов шофьор)" else "Моля, регистрирай се.")
        }
    }

    /**
     * Without animation visibility is simply swapped; with it the form fades in from 40 px to the
     * left over 220 ms.
     */
    private fun showRegisterPage(animate: Boolean) {
        if (!animate) {
            pageRegister.visibility = View.VISIBLE
            pageBeacon.visibility = View.GONE
            return
        }

        pageBeacon.visibility = View.GONE
        pageRegister.visibility = View.VISIBLE
        pageRegister.alpha = 0f
        pageRegister.translationX = -40f
        pageRegister.animate()
            .alpha(1f)
            .translationX(0f)
            .setDuration(220)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    /**
     * Two stages: the form fades out sliding 40 px left over 220 ms, and only in its end action
     * does the beacon page fade in from 40 px right over 240 ms.
     */
    private fun showBeaconPage(animate: Boolean) {
        if (!animate) {
            pageRegister.visibility = View.GONE
            pageBeacon.visibility = View.VISIBLE
            return
        }

        pageRegister.animate()
            .alpha(0f)
            .translationX(-40f)
            .setDuration(220)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // Resets alpha and offset on the hidden form so a later showRegisterPage(false)
                // shows it opaque and in place.
                pageRegister.visibility = View.GONE
                pageRegister.alpha = 1f
                pageRegister.translationX = 0f

                pageBeacon.visibility = View.VISIBLE
                pageBeacon.alpha = 0f
                pageBeacon.translationX = 40f
                pageBeacon.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(240)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
            }
            .start()
    }

    private fun showErrorDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .setCancelable(true)
            .show()
    }

    /**
     * Choice 0 redisplays whatever page the stored state selects; choice 1 wipes the registration.
     */
    private fun showChangeDialog() {
        val items = arrayOf("Назад (без промяна)", "Нов шофьор (нова регистрация)")
        AlertDialog.Builder(this)
            .setTitle("Промяна")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> syncUiFromState(animate = true)
                    1 -> startNewDriverRegistration()
                }
            }
            .setNegativeButton("Отказ", null)
            .show()
    }

    private fun startNewDriverRegistration() {
        // Stopping first ends advertising before major and minor are zeroed; groupId, last_phone
        // and ever_registered are kept.
        onStopBeacon()
        prefs.edit()
            .putBoolean("registered", false)
            .putBoolean("advertising", false)
            .putInt("major", 0)
            .putInt("minor", 0)
            .putString("driverName", null)
            .apply()

        etFirstName.setText("")
        etLastName.setText("")
        etPhone.setText("+359 ")
        // Puts the cursor after the prefix; this setText runs the formatter, which gives "+359 "
        // back unchanged, so nothing is rewritten.
        etPhone.setSelection(etPhone.text?.length ?: 0)

        syncUiFromState(animate = true)
    }

    private fun setStatus(msg: String) { tvStatus.text = msg }

    private fun installBgPhoneFormatter(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Example: typing "0888" gives "+359 888"; erasing the space yields "+359", whose
            // digits reduce to the prefix, so the prefix cannot be deleted.
            override fun afterTextChanged(s: Editable?) {
                if (isFormattingPhone) return
                if (s == null) return

                val original = s.toString()
                val cursor = editText.selectionStart
                val formatted = formatBgPhone(original)

                if (formatted == original) return

                isFormattingPhone = true
                editText.setText(formatted)
                // Keeps the cursor the same distance from the end: original "0888" with cursor 4
                // becomes "+359 888" of length 8, and 8 - (4 - 4) = 8.
                val newPos = (formatted.length - (original.length - cursor)).coerceAtLeast(0)
                // setSelection throws when the index is out of range, so the cursor falls back to
                // the end.
                try { editText.setSelection(newPos.coerceAtMost(formatted.length)) }
                catch (_: Throwable) { editText.setSelection(formatted.length) }
                isFormattingPhone = false
            }
        })
    }

    // Always shows the number as "+359 " followed by the national digits
    private fun formatBgPhone(input: String): String {
        // Traces: "0888 123" gives digits "0888123", the 0 branch makes "359888123", result "+359
        // 888123"; "+359 0888" gives "3590888", the 359 branch drops that 0, result "+359 888"; no
        // digits give the bare prefix.
        val raw = input.trim()
        var digits = raw.filter { it.isDigit() }

        if (digits.isEmpty()) return "+359 "

        // The "8" branch and the else branch build the same string.
        digits = when {
            digits.startsWith("359") -> "359" + digits.drop(3).removePrefix("0")
            digits.startsWith("0") -> "359" + digits.drop(1)
            digits.startsWith("8") -> "359$digits"
            else -> "359$digits"
        }

        val rest = digits.removePrefix("359")
        return "+359 $rest"
    }

    /**
     * Applies the same digit rules as formatBgPhone but with no space: "+359 888123456" becomes
     * "+359888123456"; empty or digit-free text gives "".
     */
    private fun getPhoneE164(): String {
        val raw = etPhone.text?.toString().orEmpty().trim()
        val rawDigits = raw.filter { it.isDigit() }
        if (rawDigits.isBlank()) return ""

        val digits = when {
            rawDigits.startsWith("359") -> "359" + rawDigits.drop(3).removePrefix("0")
            rawDigits.startsWith("0") -> "359" + rawDigits.drop(1)
            rawDigits.startsWith("8") -> "359$rawDigits"
            else -> "359$rawDigits"
        }

        return "+$digits"
    }

    private fun isValidPhoneE164Bg(phone: String): Boolean {
        // Needs 8 to 12 digits after 359: "+359888123456" has 9 and passes, "+35988812" has 5 and
        // fails.
        return Regex("^\\+359[0-9]{8,12}$").matches(phone)
    }

    /**
     * Collects only missing permissions: POST_NOTIFICATIONS exists as a runtime permission from
     * API 33, the Bluetooth advertise and connect ones from API 31.
     */
    private fun requestAllNeededPermissionsIfMissing() {
        val toAsk = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) toAsk.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE)
                != PackageManager.PERMISSION_GRANTED
            ) toAsk.add(Manifest.permission.BLUETOOTH_ADVERTISE)

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) toAsk.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        // The launcher runs only when something is missing, so no empty prompt is shown.
        if (toAsk.isNotEmpty()) permLauncher.launch(toAsk.toTypedArray())
    }

    /**
     * Below API 33 there is no runtime notification permission to hold, so the check passes.
     */
    private fun hasNotifPerm(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below API 31 these Bluetooth permissions are not runtime ones, so the check passes; from 31
     * both must be granted.
     */
    private fun hasBlePerms(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val adv = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) ==
            PackageManager.PERMISSION_GRANTED
        val con = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        return adv && con
    }

    private fun loadGroups() {
        setStatus("Зареждам групи…")

        // execute() blocks, and Android forbids network calls on the main thread, so the request
        // runs on a separate thread.
        Thread {
            try {
                val req = Request.Builder().url(backendGroupsUrl).get().build()
                // use closes the response; a failed body read becomes "", which then makes
                // JSONObject throw into the outer catch.
                val (code, body) = http.newCall(req).execute().use { resp ->
                    resp.code to (try { resp.body?.string().orEmpty() } catch (_: Throwable) { "" })
                }

                if (code !in 200..299) {
                    runOnUiThread { setStatus("Не мога да заредя групите (HTTP $code).") }
                    return@Thread
                }

                // Expects an object whose "groups" array holds objects with "id" and "name"; a
                // missing array yields an empty list.
                val json = JSONObject(body)
                val arr = json.optJSONArray("groups") ?: JSONArray()

                val ids = mutableListOf<Int>()
                val names = mutableListOf<String>()

                for (i in 0 until arr.length()) {
                    val g = arr.getJSONObject(i)
                    val id = g.optInt("id", 0)
                    val name = g.optString("name", "")
                    // Entries with a non-positive id or blank name are skipped in both lists
                    // together, keeping them aligned.
                    if (id > 0 && name.isNotBlank()) {
                        ids.add(id)
                        names.add(name)
                    }
                }

                groupIds = ids
                groupNames = names

                runOnUiThread {
                    // The adapter and widget changes must happen on the UI thread, hence
                    // runOnUiThread.
                    val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, groupNames)
                    etGroup.setAdapter(adapter)

                    // Shows the name of the saved group; passing false to setText keeps the
                    // dropdown from filtering and opening. If the id is not in the list, the field
                    // is left alone.
                    selectedGroupId?.let { gid ->
                        val idx = groupIds.indexOf(gid)
                        if (idx >= 0) etGroup.setText(groupNames[idx], false)
                    }

                    // position indexes groupIds because the adapter was built from groupNames in
                    // the same order; the choice is saved to prefs right away.
                    etGroup.setOnItemClickListener { _, _, position, _ ->
                        selectedGroupId = groupIds.getOrNull(position)
                        selectedGroupId?.let { prefs.edit().putInt("groupId", it).apply() }
                    }

                    setStatus(" ")
                }
            } catch (t: Throwable) {
                // Catches network failures and JSON parse errors alike, showing the message or the
                // exception class name.
                runOnUiThread { setStatus("Groups error: ${t.message ?: t.javaClass.simpleName}") }
            }
        }.start()
    }

    /**
     * Checks run in order names, group, phone; the first failure sets a status line and returns
     * before any request.
     */
    private fun onRegister() {
        val first = etFirstName.text.toString().trim()
        val last = etLastName.text.toString().trim()
        val gid = selectedGroupId
        val phoneE164 = getPhoneE164()

        if (first.isBlank() || last.isBlank()) { setStatus("Моля, въведи име и фамилия."); return }
        if (gid == null) { setStatus("Моля, избери група."); return }
        if (phoneE164.isBlank() || !isValidPhoneE164Bg(phoneE164)) {
            setStatus("Моля, въведи валиден телефон (+359 8xxxxxxxx).")
            return
        }

        // Saves the displayed text, not the E.164 form, so the next launch restores the field as
        // shown, which the formatter leaves unchanged.
        prefs.edit().putString("last_phone", etPhone.text?.toString()?.trim()).apply()

        setStatus("Регистрирам…")
        // Disabled to stop repeat submits; every outcome below enables it again.
        btnRegister.isEnabled = false

        val payload = JSONObject().apply {
            put("firstName", first)
            put("lastName", last)
            // The E.164 phone is sent under the key "phoneUuid".
            put("phoneUuid", phoneE164)
            put("groupId", gid)
        }

        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(backendRegisterUrl).post(body).build()

        Thread {
            try {
                val (code, respBody) = http.newCall(req).execute().use { resp ->
                    resp.code to (try { resp.body?.string().orEmpty() } catch (_: Throwable) { "" })
                }

                if (code !in 200..299) {
                    val raw = respBody.trim()

                    // The message prefers a non-empty "detail" field from a JSON error body; a
                    // non-JSON body is shown as up to 300 characters under a generic line with the
                    // HTTP code.
                    val msg = try {
                        val d = JSONObject(raw).optString("detail", "").trim()
                        if (d.isNotEmpty()) d else "Регистрацията не е успешна (HTTP $code)."
                    } catch (_: Throwable) {
                        val preview = raw.ifEmpty { "(empty response)" }.take(300)
                        "Регистрацията не е успешна (HTTP $code).\n$preview"
                    }

                    runOnUiThread {
                        btnRegister.isEnabled = true
                        // HTTP 409 gets its own title; other codes use the generic error title.
                        val title = if (code == 409) "Вече е регистриран" else "Грешка"
                        showErrorDialog(title, msg)
                        setStatus(" ")
                    }
                    return@Thread
                }

                // A success body that does not parse becomes an empty object, so major and minor
                // read 0 and are rejected below.
                val json = try { JSONObject(respBody) } catch (_: Throwable) { JSONObject() }

                val major = json.optInt("major", 0)
                val minor = json.optInt("minor", 0)
                // Without a "name" field the entered first and last names are used.
                val name = json.optString("name", "$first $last".trim())

                // Major and minor must both be positive; otherwise nothing is stored and the form
                // stays.
                if (major <= 0 || minor <= 0) {
                    runOnUiThread {
                        btnRegister.isEnabled = true
                        showErrorDialog("Грешка", "Сървърът върна невалидни Major/Minor.")
                    }
                    return@Thread
                }

                // Written before the UI switch because syncUiFromState reads these keys; apply
                // updates the in-memory values at once, so that read sees them.
                prefs.edit()
                    .putBoolean("registered", true)
                    .putBoolean("ever_registered", true)
                    .putInt("major", major)
                    .putInt("minor", minor)
                    .putString("driverName", name)
                    .apply()

                runOnUiThread {
                    btnRegister.isEnabled = true
                    syncUiFromState(animate = true)
                }
            } catch (t: Throwable) {
                runOnUiThread {
                    btnRegister.isEnabled = true
                    val msg = t.message ?: t.javaClass.simpleName
                    showErrorDialog("Грешка", msg)
                }
            }
        }.start()
    }

    /**
     * Checks run in order permissions, registration, stored major and minor; each failure shows a
     * dialog and sends nothing to the service.
     */
    private fun onStartBeacon() {
        if (!hasNotifPerm() || !hasBlePerms()) {
            requestAllNeededPermissionsIfMissing()
            showErrorDialog("Разрешения", "Моля, разреши Bluetooth и Notifications, за да стартира Beacon.")
            return
        }

        if (!isRegistered()) {
            showErrorDialog("Не е регистриран", "Първо направи регистрация.")
            syncUiFromState(animate = true)
            return
        }

        val major = prefs.getInt("major", 0)
        val minor = prefs.getInt("minor", 0)

        if (major <= 0 || minor <= 0) {
            showErrorDialog("Грешка", "Няма валидни Major/Minor. Направи регистрация отново.")
            return
        }

        val intent = Intent(this, BeaconService::class.java).apply {
            action = BeaconService.ACTION_START
            putExtra(BeaconService.EXTRA_MAJOR, major)
            putExtra(BeaconService.EXTRA_MINOR, minor)
        }
        // startForegroundService is used so the service is allowed to start as a foreground
        // service on API 26 and later.
        ContextCompat.startForegroundService(this, intent)

        // The flag is set as soon as the intent is sent, without confirmation from the service.
        setAdvertisingState(true)
    }

    private fun onStopBeacon() {
        val intent = Intent(this, BeaconService::class.java).apply { action = BeaconService.ACTION_STOP }
        // The stop request goes through startService with ACTION_STOP, and the flag is cleared
        // whatever the service does.
        startService(intent)

        setAdvertisingState(false)
    }
}
