/*
 * Receives M-Pesa transactions through a local broadcast, shows each one and pushes its formatted
 * text over HTTP to devices found on the local IPv4 subnet. Discovery probes hosts with GET
 * /getdetails. The addresses that answer fill deviceList, which the RecyclerView adapter displays
 * and which the broadcast and pending-send paths read. Text that reaches no device goes into the
 * "pending_tx" preferences under "transactions" with a timestamp prefix, and the send-pending
 * button resends it. Most coroutines run in the activity's MainScope, which onDestroy cancels as
 * it also unregisters the receiver.
 */
package com.zendefen.mpesal400enc

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendefen.mpesal400enc.config.ConfigManager
import com.zendefen.mpesal400enc.database.AppDatabase
import com.zendefen.mpesal400enc.network.NetworkService
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {

    /**
     * These views are bound in initializeViews, and any access before that runs throws, because
     * they are lateinit.
     */
    private lateinit var devicesRecyclerView: RecyclerView
    private lateinit var scanButton: Button
    private lateinit var refreshButton: Button
    private lateinit var messagesButton: Button
    private lateinit var imageButton: Button
    private lateinit var rebootButton: Button
    private lateinit var scanningIndicator: LinearLayout
    private lateinit var statusContainer: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var timeoutEditText: EditText
    private lateinit var sendPendingButton: Button
    private lateinit var testApiButton: Button
    private lateinit var lastTransactionText: TextView

    private lateinit var adapter: DeviceAdapter
    /**
     * The adapter holds this same list instance, so every clear or addAll must be followed by
     * notifyDataSetChanged for the rows to match.
     */
    internal val deviceList = mutableListOf<String>()
    /**
     * Set by tapping a row or restored from "app_prefs". While it is null, the device actions show
     * a "select device first" toast and do nothing else.
     */
    private var selectedDevice: String? = null
    private lateinit var broadcastReceiver: BroadcastReceiver
    internal lateinit var broadcastStatusText: TextView
    private lateinit var broadcastButton: Button


    /**
     * A shared client with 10 s timeouts, used here only by rebootDevice. isChekiDevice builds its
     * own client so that it can apply a per-call timeout.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * MainScope dispatches on the main thread, so code launched here may touch views directly
     * unless it switches to another dispatcher.
     */
    internal val scope = MainScope()

    companion object {
        private const val SMS_PERMISSION_REQUEST_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppDatabase.getDatabase(this)

        // Runs in a scope that is not tied to the activity, so onDestroy does not cancel it and
        // nothing below waits for it to finish.
        CoroutineScope(Dispatchers.IO).launch {
            ConfigManager.initialize(this@MainActivity)
        }
        // The order matters: views must be bound before the adapter, listeners and receiver use
        // them, and loadLastSelectedDevice writes to statusText.
        initializeViews()
        setupRecyclerView()
        setupClickListeners()
        setupBroadcastReceiver()
        checkSmsPermission()
        loadLastSelectedDevice()
    }

    private fun initializeViews() {
        devicesRecyclerView = findViewById(R.id.devicesRecyclerView)
        scanButton = findViewById(R.id.scanButton)
        refreshButton = findViewById(R.id.refreshButton)
        messagesButton = findViewById(R.id.messagesButton)
        imageButton = findViewById(R.id.imageButton)
        rebootButton = findViewById(R.id.rebootButton)
        scanningIndicator = findViewById(R.id.scanningIndicator)
        statusContainer = findViewById(R.id.statusContainer)
        statusText = findViewById(R.id.statusText)
        timeoutEditText = findViewById(R.id.timeoutEditText)
        sendPendingButton = findViewById(R.id.sendPendingButton)
        testApiButton = findViewById(R.id.testApiButton)
        lastTransactionText = findViewById(R.id.lastTransactionText)


        broadcastStatusText = findViewById(R.id.broadcastStatusText)
        broadcastButton = findViewById(R.id.broadcastButton)

        // Sends one random test line to every known device.
        broadcastButton.setOnClickListener {
            val testData = generateTestData()
            broadcastToAllDevices(testData)
        }


        sendPendingButton.setOnClickListener {
            if (deviceList.isEmpty()) {
                Toast.makeText(this, "No devices discovered. Scan first.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Pending entries go to all known devices joined by newlines. The stored set is
            // cleared first; broadcastTransaction queues them again if every device fails.
            scope.launch {
                val pendingData = getPendingTransactionsData()
                if (pendingData.isNotEmpty()) {
                    getSharedPreferences("pending_tx", MODE_PRIVATE).edit().remove("transactions").apply()
                    broadcastTransaction(pendingData)
                }
            }
        }

        // Checks that the selected device answers; there is no request if nothing is selected.
        testApiButton.setOnClickListener {
            selectedDevice?.let { device ->
                scope.launch {
                    testApiConnection(device)
                }
            } ?: Toast.makeText(this, "Select device first", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The result has the form "HH:mm.dd/MM/yy.TESTS>72xxxxx321=amount", with an amount from 10 to
     * 100000 inclusive because the upper bound of nextInt is exclusive. Both formats use the
     * default locale and time zone.
     */
    fun generateTestData(): String {
        val date = Date()
        val timeFormat = SimpleDateFormat("HH:mm")
        val dateFormat = SimpleDateFormat("dd/MM/yy")
        val time = timeFormat.format(date)
        val dateStr = dateFormat.format(date)
        val amount = Random.nextInt(10, 100001)
        return "$time.$dateStr.TESTS>72xxxxx321=$amount"
    }

    /**
     * Each stored entry is "timestamp:data", and substringAfter cuts only at the first colon. For
     * example "1700:12:30.x" yields "12:30.x", so colons inside the data survive. A set has no
     * defined order, so the joined lines need not follow arrival order. Returns "" when nothing is
     * stored.
     */
    internal fun getPendingTransactionsData(): String {
        val prefs = getSharedPreferences("pending_tx", MODE_PRIVATE)
        val pending = prefs.getStringSet("transactions", mutableSetOf()) ?: emptySet()
        return if (pending.isEmpty()) "" else pending.joinToString("\n") { it.substringAfter(":") }
    }

    private fun setupRecyclerView() {
        // Tapping a row selects and persists the device; saveSelectedDevice also starts an online
        // check.
        adapter = DeviceAdapter(deviceList) { device ->
            selectedDevice = device
            saveSelectedDevice(device)
            Toast.makeText(this, "Selected: $device", Toast.LENGTH_SHORT).show()
        }
        devicesRecyclerView.layoutManager = LinearLayoutManager(this)
        devicesRecyclerView.adapter = adapter
    }

    private fun setupClickListeners() {
        scanButton.setOnClickListener { startNetworkScan() }
        refreshButton.setOnClickListener { refreshApp() }
        messagesButton.setOnClickListener { openMessagesEditor() }
        imageButton.setOnClickListener { openImageDesigner() }
        rebootButton.setOnClickListener { rebootSelectedDevice() }
    }

    // ========== BROADCAST RECEIVER SETUP ==========
    private fun setupBroadcastReceiver() {
        // Acts only on ACTION_NEW_MPESA and only when the transaction extra deserialises to
        // MpesaTransaction. A missing formatted extra still updates the display, which then shows
        // "null", but nothing is broadcast.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    SmsReceiver.ACTION_NEW_MPESA -> {
                        val transaction = intent.getSerializableExtra(SmsReceiver.EXTRA_TRANSACTION) as? MpesaTransaction
                        val formattedData = intent.getStringExtra(SmsReceiver.EXTRA_FORMATTED)

                        if (transaction != null) {
                            // runOnUiThread runs the block at once when the caller is already on
                            // the main thread, which is where LocalBroadcastManager delivers to
                            // receivers.
                            runOnUiThread {
                                lastTransactionText.text = """
                                    💰 MPESA Received!
                                    Amount: Ksh ${transaction.amount}
                                    From: ${transaction.sender}
                                    Time: ${transaction.time} on ${transaction.date}
                                    Formatted: $formattedData
                                """.trimIndent()

                                Log.d("MainActivity", "✓ Transaction received: $transaction")
                            }

                            // Broadcast to all network devices
                            formattedData?.let {
                                scope.launch{
                                    broadcastTransaction(it)
                                }
                            }
                        }
                    }
                }
            }
        }

        // The registration is local to this process; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            IntentFilter(SmsReceiver.ACTION_NEW_MPESA)
        )
    }

    /**
     * toList takes a snapshot, so a scan that clears or refills deviceList does not change the
     * targets mid-send. Text is stored as pending when no device can be found or when every target
     * fails.
     */
    internal suspend fun broadcastTransaction(formattedData: String) {
        var broadcastTargets = deviceList.toList()

        // If no devices known, scan quickly
        if (broadcastTargets.isEmpty()) {
            runOnUiThread {
                broadcastStatusText.text = "🔍 No devices found, scanning..."
                Toast.makeText(this, "Scanning for devices...", Toast.LENGTH_SHORT).show()
            }
            // The addresses found here are not added to deviceList, so the next call with an empty
            // list scans again.
            broadcastTargets = quickNetworkScan()

            if (broadcastTargets.isEmpty()) {
                runOnUiThread {
                    broadcastStatusText.text = "📭 No devices available"
                    Toast.makeText(this, "No devices found to broadcast to", Toast.LENGTH_SHORT).show()

                    // Store as pending
                    val prefs = getSharedPreferences("pending_tx", MODE_PRIVATE)
                    // The set from getStringSet is copied before it is changed, and the copy is
                    // written back, rather than editing the returned instance in place.
                    val set = (prefs.getStringSet("transactions", mutableSetOf()) ?: mutableSetOf()).toMutableSet()
                    // The millisecond prefix keeps two identical payloads as separate set entries;
                    // getPendingTransactionsData strips it off.
                    set.add("${System.currentTimeMillis()}:$formattedData")
                    prefs.edit().putStringSet("transactions", set).apply()
                }
                return
            }
        }

        runOnUiThread {
            broadcastStatusText.text = "📤 Broadcasting to ${broadcastTargets.size} device(s)..."
        }

        // Returns a map from device address to a success flag; the counts below read its values.
        val results = NetworkService.broadcastToDevices(broadcastTargets, formattedData)

        val successCount = results.count { it.value }
        val failedCount = results.count { !it.value }

        runOnUiThread {
            broadcastStatusText.text = "✅ Sent to $successCount, ❌ Failed: $failedCount"

            // Text is stored only when every device failed. With a partial success, the devices
            // that failed do not receive this text later.
            if (successCount > 0) {
                Toast.makeText(this, "✓ Sent to $successCount device(s)", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "✗ Failed to send to all devices", Toast.LENGTH_SHORT).show()

                // Store as pending
                val prefs = getSharedPreferences("pending_tx", MODE_PRIVATE)
                val set = (prefs.getStringSet("transactions", mutableSetOf()) ?: mutableSetOf()).toMutableSet()
                set.add("${System.currentTimeMillis()}:$formattedData")
                prefs.edit().putStringSet("transactions", set).apply()
            }

            // Log results
            results.forEach { (ip, success) ->
                Log.d("MainActivity", "Device $ip: ${if (success) "✓" else "✗"}")
            }
        }
    }

    // Quick scan over a narrower host range
    private suspend fun quickNetworkScan(): List<String> = withContext(Dispatchers.IO) {
        val aliveIps = mutableListOf<String>()
        val ipPrefix = getLocalIPBase()

        Log.d("QuickScan", "Scanning: $ipPrefix")

        val jobs = (100..150).map { i ->  // Only scan hosts 100-150
            async {
                val ip = ipPrefix + i
                if (isChekiDevice(ip)) {
                    // The async blocks run concurrently on IO threads, so adds to the shared list
                    // are serialised with a lock.
                    synchronized(aliveIps) {
                        aliveIps.add(ip)
                    }
                }
            }
        }

        jobs.awaitAll()
        Log.d("QuickScan", "Found ${aliveIps.size} device(s)")
        aliveIps
    }


    /**
     * Does nothing beyond a toast when no scan has found devices. The success ratio divides by
     * deviceList.size as read after the send finishes.
     */
    private fun broadcastToAllDevices(testData: String) {
        if (deviceList.isEmpty()) {
            Toast.makeText(this, "No devices discovered. Scan first.", Toast.LENGTH_SHORT).show()
            return
        }

        scope.launch {
            runOnUiThread {
                broadcastStatusText.text = "🔄 Testing broadcast..."
            }
            val results = NetworkService.broadcastToDevices(deviceList, testData)
            runOnUiThread {
                val successCount = results.count { it.value }
                broadcastStatusText.text = "Test: $successCount/${deviceList.size} succeeded"
                Toast.makeText(this@MainActivity, "Broadcast test: $successCount/${deviceList.size} devices", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks for RECEIVE_SMS only if it is not already granted; the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECEIVE_SMS),
                SMS_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SMS_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is cancelled, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "✅ SMS permission granted", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "❌ SMS permission required for MPESA", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Persists the choice for loadLastSelectedDevice and starts an online check as a side effect.
     */
    private fun saveSelectedDevice(device: String) {
        getSharedPreferences("app_prefs", MODE_PRIVATE)
            .edit()
            .putString("last_device", device)
            .apply()

        scope.launch {
            testApiConnection(device)
        }
    }

    /**
     * The restored address is not checked against deviceList or probed, so it may point to a
     * device that is no longer present.
     */
    private fun loadLastSelectedDevice() {
        val lastDevice = getSharedPreferences("app_prefs", MODE_PRIVATE)
            .getString("last_device", null)

        selectedDevice = lastDevice

        lastDevice?.let {
            statusText.text = "Last device: $it"
            Toast.makeText(this, "📱 Loaded: $it", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike the send-pending button, this sends only to the selected device, ignores the
     * per-device results and leaves the stored pending set in place.
     */
    private fun sendPendingTransactions() {
        selectedDevice?.let { device ->
            scope.launch {
                val pendingData = getPendingTransactionsData()
                if (pendingData.isNotEmpty()) {
                    NetworkService.broadcastToDevices(listOf(device), pendingData)
                }
            }
        } ?: run {
            Toast.makeText(this, "⚠️ Select device first", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * NetworkService does the probe; the toast is moved to the main thread because this may be
     * called from any dispatcher.
     */
    internal suspend fun testApiConnection(deviceIp: String) {
        val success = NetworkService.checkDeviceOnline(deviceIp)
        withContext(Dispatchers.Main) {
            val message = if (success) "✓ $deviceIp is online" else "✗ $deviceIp is offline"
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The list is cleared before probing, so it is empty for the whole scan; a transaction
     * arriving then takes the quick-scan path in broadcastTransaction. The finally block hides the
     * spinner on both success and error, but statusContainer stays visible to show the result.
     */
    private fun startNetworkScan() {
        scanningIndicator.visibility = View.VISIBLE
        statusContainer.visibility = View.VISIBLE
        statusText.text = "Starting network scan..."
        deviceList.clear()
        adapter.notifyDataSetChanged()
        Log.i("MAIN ACTIVITY:", "startNetworkScan: waiting...")
        scope.launch {
            try {
                val devices = performNetworkScan()
                if (devices.isNotEmpty()) {
                    deviceList.addAll(devices)
                    adapter.notifyDataSetChanged()
                    statusText.text = "Scan completed. Found ${devices.size} device(s)."
                } else {
                    statusText.text = "Scan completed. No devices found."
                }
            } catch (e: Exception) {
                statusText.text = "Scan error: ${e.message}"
            } finally {
                scanningIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Probes all 254 host numbers in parallel. Addresses are added as probes succeed, so the list
     * follows response order, not address order.
     */
    private suspend fun performNetworkScan(): List<String> = withContext(Dispatchers.IO) {
        val aliveIps = mutableListOf<String>()
        val ipPrefix = getLocalIPBase()
        Log.d("ipscanner", "performNetworkScan: $ipPrefix")
        val jobs = (1..254).map { i ->
            async {
                val ip = ipPrefix + i
                if (isChekiDevice(ip)) {
                    synchronized(aliveIps) {
                        aliveIps.add(ip)
                    }
                }
            }
        }
        jobs.awaitAll()
        aliveIps
    }

    private fun getLocalIPBase(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            val allIps = interfaces?.toList()?.flatMap { intf ->
                intf.inetAddresses?.toList()?.mapNotNull { addr ->
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        val full = addr.hostAddress
                        full?.substring(0, full.lastIndexOf('.') + 1)
                    } else null
                } ?: emptyList()
            } ?: emptyList()
            if (allIps.isNotEmpty()) {
                return allIps.first()
            }
        } catch (e: Exception) {
            // Fall through
        }
        return "192.168.1."
    }

    /**
     * A host counts as a device when the body of /getdetails contains "online" or "ok" anywhere,
     * with a case-sensitive substring match and no check of the status code. Any exception, such
     * as a refused connection or a timeout, yields false.
     */
    internal suspend fun isChekiDevice(ip: String, timeoutMs: Long = 5000): Boolean = withContext(
        Dispatchers.IO) {
        try {
            val url = "http://$ip/getdetails"
            val request = Request.Builder().url(url).get().build()
            // A new client is built for each call so that connect and read both use timeoutMs
            // instead of the shared 10 s values.
            val client = OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            body.contains("online") || body.contains("ok")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * WebViewActivity receives the device's root page URL and a title as extras.
     */
    private fun openMessagesEditor() {
        val device = selectedDevice ?: run {
            Toast.makeText(this, "Please select a device first", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("url", "http://$device/")
            putExtra("title", "Messages Editor")
        }
        startActivity(intent)
    }

    /**
     * Same as openMessagesEditor, but it opens the /img path.
     */
    private fun openImageDesigner() {
        val device = selectedDevice ?: run {
            Toast.makeText(this, "Please select a device first", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("url", "http://$device/img")
            putExtra("title", "Image Designer")
        }
        startActivity(intent)
    }

    private fun rebootSelectedDevice() {
        val device = selectedDevice ?: run {
            Toast.makeText(this, "Please select a device first", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch { rebootDevice(device) }
    }

    /**
     * use closes the response after the status is read. Only a 2xx status counts as success;
     * anything else shows the numeric code, and an exception shows its message.
     */
    private suspend fun rebootDevice(ip: String) {
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url("http://$ip/reboot").get().build()
                okHttpClient.newCall(request).execute().use { response ->
                    val success = response.isSuccessful
                    withContext(Dispatchers.Main) {
                        val message = if (success) "Reboot sent to $ip" else "Reboot failed: ${response.code}"
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Reboot error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Resets only the UI and in-memory state; the saved "last_device" and the pending set stay, so
     * the next launch restores the device.
     */
    private fun refreshApp() {
        deviceList.clear()
        adapter.notifyDataSetChanged()
        statusContainer.visibility = View.GONE
        scanningIndicator.visibility = View.GONE
        selectedDevice = null
        lastTransactionText.text = "Last transaction: None"
        broadcastStatusText.text = "Broadcast status: Ready"
        statusText.text = "Ready"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops scans, broadcasts and reboots still in progress that were
        // launched from it.
        scope.cancel()

        // Matches the registration in setupBroadcastReceiver, so the receiver gets no intents
        // after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }
}
