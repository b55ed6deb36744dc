/*
 * Hosts the website in a locked-down WebView whose navigation is gated by a NavigationPolicy.
 * onCreate schedules NotificationWorker, loads the home page or restores history, then starts
 * fetchRemoteConfiguration on the single background executor. The fetched domain list and release
 * info come back on the UI thread, where they replace the policy, open any deferred notification
 * URL and may offer an update. An accepted update is downloaded on the same executor, checked
 * against the installed package's name and signers, then handed to the system installer through
 * FileProvider.
 */
package cloud.zendenor.family

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.Executors

/** Shell for the family website in a WebView, with APK updates and notifications. */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    /**
     * One thread runs the config fetch and APK downloads in submission order; onDestroy shuts it
     * down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A notification URL waits here because the first policy knows only the built-in domain;
     * fetchRemoteConfiguration tries it once and clears it.
     */
    private var pendingNotificationUrl: String? = null
    /**
     * Starts with only the built-in domain and is replaced whole, on the UI thread, when the
     * remote list arrives.
     */
    private var navigationPolicy = NavigationPolicy(emptySet())

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pendingNotificationUrl = intent.getStringExtra(NOTIFICATION_URL_EXTRA)
        NotificationWorker.schedule(this)
        requestNotificationPermission()

        webView = findViewById(R.id.web_view)
        progress = findViewById(R.id.progress)
        configureWebView()

        findViewById<Button>(R.id.back_button).setOnClickListener {
            if (webView.canGoBack()) webView.goBack() else finish()
        }
        findViewById<Button>(R.id.home_button).setOnClickListener { webView.loadUrl(HOME_URL) }

        // A fresh launch loads the home page; a recreated activity restores the back stack saved
        // in onSaveInstanceState.
        if (savedInstanceState == null) webView.loadUrl(HOME_URL) else webView.restoreState(savedInstanceState)
        // Runs on every onCreate, recreation included, so the allowlist and release check are
        // fetched again.
        fetchRemoteConfiguration()
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            builtInZoomControls = false
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL; blocked always returns true,
            // cancelling it with a toast.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                if (navigationPolicy.allows(request.url.toString())) false else blocked(request.url)

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                if (navigationPolicy.allows(url)) false else blocked(Uri.parse(url))

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { progress.visibility = View.VISIBLE }
            override fun onPageFinished(view: WebView, url: String) { progress.visibility = View.GONE }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures show a toast, so a failed image or script does not
                // interrupt the user.
                if (request.isForMainFrame) {
                    progress.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "Unable to load this page. Check your connection.", Toast.LENGTH_LONG).show()
                }
            }
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // Credentials are sent only when a build user is set and the challenging host,
                // written as an https URL, passes the same domain check; any other challenge is
                // cancelled.
                if (BuildConfig.FAMILY_AUTH_USER.isNotEmpty() && navigationPolicy.allows("https://$host/")) {
                    handler.proceed(BuildConfig.FAMILY_AUTH_USER, BuildConfig.FAMILY_AUTH_PASSWORD)
                } else handler.cancel()
            }
        }
    }

    private fun blocked(url: Uri): Boolean {
        val domain = url.host ?: url.toString()
        Toast.makeText(this, "Blocked domain: $domain", Toast.LENGTH_LONG).show()
        return true
    }

    private fun fetchRemoteConfiguration() {
        executor.execute {
            val auth = BuildConfig.FAMILY_AUTH_USER to BuildConfig.FAMILY_AUTH_PASSWORD
            // A failed fetch gives null, and orEmpty turns that into an empty list, leaving only
            // the built-in domain allowed.
            val allowed = UpdateManager.fetchText("${HOME_URL}allowed-domains.json", auth)
                ?.let(RemoteConfig::parseAllowedDomains).orEmpty()
            // Null when the fetch or parse fails, which skips the update offer below.
            val release = UpdateManager.fetchText("${HOME_URL}app-release.json", auth)
                ?.let(RemoteConfig::parseRelease)
            runOnUiThread {
                // The fetch may finish after the activity is gone; its views must not be touched
                // then.
                if (isDestroyed) return@runOnUiThread
                navigationPolicy = NavigationPolicy(allowed)
                // The deferred URL gets one check against the new policy and is dropped whether or
                // not it loads.
                pendingNotificationUrl?.let { url ->
                    if (navigationPolicy.allows(url)) webView.loadUrl(url)
                    pendingNotificationUrl = null
                }
                // An update is offered only when the release parsed, Versioning.isNewer ranks its
                // code above the installed one, and its APK URL is https on an allowed domain.
                if (release != null && Versioning.isNewer(release.versionCode, BuildConfig.VERSION_CODE) && navigationPolicy.allows(release.apkUrl)) {
                    offerUpdate(release)
                }
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions grant it
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        intent.getStringExtra(NOTIFICATION_URL_EXTRA)?.let { url ->
            if (navigationPolicy.allows(url)) webView.loadUrl(url) else pendingNotificationUrl = url
        }
    }

    private fun offerUpdate(release: AppRelease) {
        AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage("Larkin Family ${release.versionName} is ready to install.")
            .setNegativeButton("Later", null)
            .setPositiveButton("Install") { _, _ -> downloadAndInstall(release) }
            .show()
    }

    private fun downloadAndInstall(release: AppRelease) {
        Toast.makeText(this, "Downloading update…", Toast.LENGTH_SHORT).show()
        executor.execute {
            // takeIf turns an APK with a different package or signers into null, so it gets the
            // same failure toast as a failed download.
            val apk = UpdateManager.downloadApk(cacheDir, release.apkUrl, BuildConfig.FAMILY_AUTH_USER to BuildConfig.FAMILY_AUTH_PASSWORD)
                ?.takeIf { matchesInstalledPackage(it) }
            runOnUiThread {
                if (apk == null) {
                    Toast.makeText(this, "Update download failed.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // The content URI with a read grant lets the installer read the file in cacheDir
                // without a raw file path.
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun matchesInstalledPackage(apk: File): Boolean {
        // From API 28 signing certificates are read, which include key rotation history; earlier
        // versions only have the flat signatures list.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // A parse error or a null result rejects the file.
        val archive = runCatching { packageManager.getPackageArchiveInfo(apk.path, flags) }.getOrNull() ?: return false
        if (archive.packageName != packageName) return false
        val installed = runCatching { packageManager.getPackageInfo(packageName, flags) }.getOrNull() ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archiveInfo = archive.signingInfo ?: return false
            val installedInfo = installed.signingInfo ?: return false
            val installedSigners = installedInfo.apkContentsSigners.orEmpty().toSet()
            // With one signer, the archive's rotation history is added to its current signers, so
            // an update signed with a rotated key still counts: installed {A}, archive history {A,
            // B}, current {B} gives {A, B}, which contains A.
            val archiveSigners = if (archiveInfo.hasMultipleSigners()) archiveInfo.apkContentsSigners.orEmpty().toSet()
            else archiveInfo.signingCertificateHistory.orEmpty().toSet() + archiveInfo.apkContentsSigners.orEmpty().toSet()
            // Every installed signer must appear in the archive; an empty installed set rejects
            // rather than matching trivially.
            return installedSigners.isNotEmpty() && archiveSigners.containsAll(installedSigners)
        }
        val archiveSignatures = archive.signatures?.toSet() ?: return false
        val installedSignatures = installed.signatures?.toSet() ?: return false
        // Before API 28 the two signature sets must be exactly equal.
        return installedSignatures.isNotEmpty() && archiveSignatures == installedSignatures
    }

    /**
     * The WebView writes its back stack into the bundle that onCreate later passes to
     * restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { webView.saveState(outState); super.onSaveInstanceState(outState) }
    /**
     * Queued or running fetches and downloads are stopped before the WebView is destroyed.
     */
    override fun onDestroy() { executor.shutdownNow(); webView.destroy(); super.onDestroy() }

    companion object {
        /**
         * Not private, so code outside the activity can put the target URL under this key.
         */
        const val NOTIFICATION_URL_EXTRA = "notification_url"
        /**
         * The trailing slash lets the JSON file names be appended directly as paths under the home
         * URL.
         */
        internal const val HOME_URL = "https://tasks.larkin.example/"
        private const val NOTIFICATION_PERMISSION_REQUEST = 1001
    }
}
