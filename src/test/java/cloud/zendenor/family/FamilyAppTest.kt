/*
 * Robolectric tests that run the app against FamilySite, a local HTTPS server with Basic auth over
 * files in a temporary folder. The helpers start the activity, wait for background work by polling
 * while draining the main looper, and read the WebView's shadow state. Each test asserts what the
 * app loaded, showed, blocked or started.
 */
package cloud.zendenor.family

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.app.job.*
import android.content.Intent
import android.content.pm.*
import android.os.*
import android.webkit.*
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.FamilySite
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FamilyAppTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val home = MainActivity.HOME_URL
    private val release = "app-release.json" to """{"versionCode": 5, "versionName": "1.4", "apkUrl": "${home}app.apk"}"""
    private val domains = "allowed-domains.json" to """["friends.example"]"""
    /**
     * Every server started by serve is kept here so stopSite can stop it after each test.
     */
    private val site = mutableListOf<com.sun.net.httpserver.HttpsServer>()

    @After fun stopSite() = site.forEach { it.stop(0) }

    /**
     * Passing a password other than the build's makes the site refuse the app's credentials.
     */
    private fun serve(vararg files: Pair<String, String>, password: String = BuildConfig.FAMILY_AUTH_PASSWORD) {
        files.forEach { (name, text) -> File(folder.root, name).writeText(text) }
        site += FamilySite.start(folder.root, BuildConfig.FAMILY_AUTH_USER, password)
    }

    /**
     * Polls up to 1000 times, 20 ms apart, for about 20 seconds. The inner return leaves waitFor
     * because repeat is inline, and fail runs only if the condition never held.
     */
    private fun waitFor(condition: () -> Boolean) = repeat(1000) {
        if (condition()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }.also { fail("timed out") }

    private fun open(url: String?) = Intent(app, MainActivity::class.java).putExtra(MainActivity.NOTIFICATION_URL_EXTRA, url)

    /** Starts the app; a [readyUrl] loads once the remote configuration is in. */
    private fun start(readyUrl: String? = null) = Robolectric.buildActivity(MainActivity::class.java, open(readyUrl)).setup()
        .also { controller -> readyUrl?.let { waitFor { web(controller.get()).lastLoadedUrl == it } } }

    private fun view(activity: MainActivity) = activity.findViewById<WebView>(R.id.web_view)
    private fun web(activity: MainActivity) = shadowOf(view(activity))

    /**
     * opens is true when the client does not override the load, meaning the WebView may go to that
     * URL.
     */
    @Suppress("DEPRECATION")
    private fun opens(activity: MainActivity, url: String) = !web(activity).webViewClient.shouldOverrideUrlLoading(view(activity), url)

    /**
     * Expects the home page to load, the home button to reload it, back on home to finish the
     * activity, and a request for the notification permission.
     */
    @Test fun startsOnHomePageWithHomeBackAndFamilyLogin() {
        val activity = start().get()
        assertEquals(home, web(activity).lastLoadedUrl)
        view(activity).loadUrl("${home}other")
        activity.findViewById<Button>(R.id.home_button).performClick()
        assertEquals(home, web(activity).lastLoadedUrl)
        activity.findViewById<Button>(R.id.back_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val answers = mutableListOf<String>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers += "$username:$password" }
            override fun cancel() { answers += "cancel" }
        }
        // The first host must get the build credentials and the second a cancel, in that order,
        // since the answers are compared as a list.
        for (host in listOf("tasks.larkin.example", "evil.example")) {
            web(activity).webViewClient.onReceivedHttpAuthRequest(view(activity), handler, host, "")
        }
        assertEquals(listOf("${BuildConfig.FAMILY_AUTH_USER}:${BuildConfig.FAMILY_AUTH_PASSWORD}", "cancel"), answers)
    }

    private fun signedBy(signature: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }

    /**
     * The installed app is signed "0a" and the archive at cacheDir/update.apk reports the given
     * signature. The test waits for the ready URL, then accepts the update dialog.
     */
    private fun installUpdateSignedBy(signature: String): MainActivity {
        serve(domains, release, "app.apk" to "apk")
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("0a")
        packages.setPackageArchiveInfo(File(app.cacheDir, "update.apk").path,
            PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(signature) })
        val activity = start("${home}ready").get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    /**
     * With matching signatures, a subdomain of an allowed domain opens, other domains are blocked
     * with a toast, and the install intent carries a FileProvider content URI.
     */
    @Test fun remoteDomainsOpenAndSignedUpdateInstalls() {
        val activity = installUpdateSignedBy("0a")
        assertTrue(opens(activity, "https://www.friends.example/"))
        assertFalse(opens(activity, "https://evil.example/"))
        assertEquals("Blocked domain: evil.example", ShadowToast.getTextOfLatestToast())
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://cloud.zendenor.family.fileprovider/"))
    }

    /**
     * An archive signed "0b" differs from the installed "0a", so the test expects the failure
     * toast.
     */
    @Test fun differentlySignedUpdateFails() {
        installUpdateSignedBy("0b")
        waitFor { ShadowToast.getTextOfLatestToast() == "Update download failed." }
    }

    /**
     * With refused credentials neither the release nor the domain list arrives, so no dialog
     * appears and friends.example stays blocked.
     */
    @Test fun refusedCredentialsOfferNothing() {
        serve(domains, release, password = "other")
        val activity = start("${home}ready").get()
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(opens(activity, "https://friends.example/"))
    }

    @Test fun closedScreenOffersNoUpdate() {
        serve(domains, release)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // Reads the private executor by reflection and waits for an empty task before destroying
        // the activity. No dialog may appear once the main looper drains.
        val executor = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (executor.get(controller.get()) as java.util.concurrent.ExecutorService).submit {}.get()
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    private fun runNotificationJob() {
        val worker = Robolectric.setupService(NotificationWorker::class.java)
        // An empty parcel gives JobParameters for the call, and isJobFinished turns true once
        // jobFinished is called.
        assertTrue(worker.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain())))
        waitFor { shadowOf(worker).isJobFinished }
    }

    /**
     * Message "a" is past and "b" is in the future, so only "a" is posted. The second run posts
     * nothing because "a" is recorded and "b" is not yet due.
     */
    @Test fun notificationJobPostsDueMessagesOnceAndOpensThem() {
        serve("notifications.json" to """[
            {"id": "a", "title": "Dinner", "body": "", "url": "${home}dinner", "publishAt": "2020-01-01T00:00:00Z"},
            {"id": "b", "title": "Trip", "body": "", "url": "${home}trip", "publishAt": "2999-01-01T00:00:00Z"}]""")
        start()
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1))
        runNotificationJob()
        val notifications = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("Dinner", shadowOf(posted).contentTitle)
        notifications.cancelAll()
        runNotificationJob()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        posted.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val controller = start(tap.getStringExtra(MainActivity.NOTIFICATION_URL_EXTRA))
        controller.newIntent(open("${home}trip"))
        assertEquals("${home}trip", web(controller.get()).lastLoadedUrl)
        // A URL outside the site is ignored, so the last loaded page stays the trip page.
        controller.newIntent(open("https://evil.example/"))
        assertEquals("${home}trip", web(controller.get()).lastLoadedUrl)
    }

    /**
     * HTML, a release missing keys, and an unparsable publishAt each give the empty result.
     */
    @Test fun siteTextThatIsNotTheExpectedJsonGivesNothing() {
        assertEquals(emptySet<String>(), RemoteConfig.parseAllowedDomains("<html>Sign in</html>"))
        assertNull(RemoteConfig.parseRelease("""{"versionCode": 5}"""))
        assertEquals(emptyList<NotificationMessage>(), RemoteConfig.parseNotifications(
            """[{"id": "a", "title": "t", "body": "b", "url": "u", "publishAt": "soon"}]"""))
    }

    @Test fun onlyAHigherVersionCodeIsNewer() {
        // Equal codes are not newer.
        assertFalse(Versioning.isNewer(4, 4))
    }
}
