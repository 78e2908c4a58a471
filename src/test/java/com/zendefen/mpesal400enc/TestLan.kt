package com.zendefen.mpesal400enc

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.room.RoomDatabase
import com.zendefen.mpesal400enc.config.ConfigDatabase
import com.zendefen.mpesal400enc.database.AppDatabase
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The test LAN of stubs/testlan.sh, in which the tests run, and waiting on the app's threads. */
object TestLan {
    /**
     * Both addresses answer on the test LAN. The full scan finds both, while the quick scan
     * reaches only the first.
     */
    const val QUICK_SCAN_DEVICE = "10.77.0.120"
    const val OTHER_DEVICE = "10.77.0.200"
    /** An address of the LAN with no device on it. */
    const val NO_DEVICE = "10.77.0.50"

    /** What the stand-in at ip has received, a line each: "GET /path", "DATA line" or "SYNC line". */
    fun records(ip: String): List<String> =
        File(System.getenv("CHEKI_RECORDS") ?: "target/testlan", "$ip.log").readLines()

    fun waitUntil(what: String, condition: () -> Boolean) {
        // 30 s is for the whole condition, including OkHttp's 5 s timeouts to absent addresses.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            // Idling the main looper runs the toasts and text updates that background work posted.
            // The sleep gives those background threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun waitForToast(text: String) = waitUntil("toast \"$text\"") { ShadowToast.showedToast(text) }

    /** The app's databases are per process; each test starts on the empty ones of its own app. */
    fun resetDatabases() {
        for (type in listOf(AppDatabase::class.java, ConfigDatabase::class.java)) {
            // The companion's INSTANCE is a static field of the database class. Closing and
            // clearing it makes the next getDatabase build on this test's application.
            val instance = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (instance.get(null) as RoomDatabase?)?.close()
            instance.set(null, null)
        }
    }

    /**
     * Kept so destroyActivities can end every screen a test launched, including several per test.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched.add(it) }.get()

    /** Ends the test's screens, as the end of its process would: no later SMS reaches them. */
    fun destroyActivities() {
        launched.forEach { it.destroy() }
        launched.clear()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    fun MainActivity.scan() {
        click(R.id.scanButton)
        waitUntil("scan") { text(R.id.statusText).startsWith("Scan completed") }
    }
}
