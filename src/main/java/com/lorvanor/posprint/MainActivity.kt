package com.lorvanor.posprint

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private val printerBridge by lazy { PrinterBridge(applicationContext, printerBridgeCallback(this)) }
    internal lateinit var bridgeScript: String

    // Pages opened with window.open() are shown in a full-screen WebView overlay.
    private var popupWebView: WebView? = null
    // Several popups can be requested at once. We queue the URLs and load them one at a time;
    // closing a popup advances to the next, and after the last one the main page is refreshed.
    private val popupQueue = ArrayDeque<String>()
    private var popupBusy = false

    // Hidden-corner admin settings (5 quick taps opens Settings).
    private var tapCount = 0
    private var firstTapAt = 0L

    // Guided setup/error panel state.
    internal var loadFailed = false
    internal var panelShowing = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Read the JS bridge once; configureCommon registers it to run before any page script
        // on every load via DOCUMENT_START_SCRIPT.
        bridgeScript = assets.open("print_bridge.js")
            .bufferedReader().use { it.readText() }

        webView = findViewById(R.id.webview)
        configureCommon(webView, isMain = true)
        webView.addJavascriptInterface(printerBridge, "AndroidPrinter")

        wireSettingsHotspot()
        findViewById<View>(R.id.settingsButton).setOnClickListener { openSettingsGated() }
        findViewById<Button>(R.id.setupSettingsBtn).setOnClickListener { openSettings() }
        findViewById<Button>(R.id.setupRetryBtn).setOnClickListener { reload() }

        // First-run: no URL yet -> go straight to the setup screen.
        startOrPromptSetup()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Re-check: if the persisted URL was just cleared, prompt setup instead of loading.
        startOrPromptSetup()
    }

    private fun startOrPromptSetup() {
        if (!Prefs.hasPmsUrl(this)) {
            showSetupPanel()
            startActivity(Intent(this, SettingsActivity::class.java))
        } else {
            hidePanel()
            webView.loadUrl(Prefs.pmsUrl(this))
        }
    }

    private fun reload() {
        loadFailed = false
        if (!Prefs.hasPmsUrl(this)) { showSetupPanel(); return }
        hidePanel()
        webView.loadUrl(Prefs.pmsUrl(this))
    }

    // ---------------- Setup / error panel ----------------

    private fun panel() = findViewById<LinearLayout>(R.id.setupPanel)

    private fun showSetupPanel() {
        findViewById<TextView>(R.id.setupTitle).setText(R.string.setup_title)
        findViewById<TextView>(R.id.setupMessage).setText(R.string.setup_message)
        findViewById<Button>(R.id.setupSettingsBtn).setText(R.string.setup_enter_url)
        findViewById<Button>(R.id.setupRetryBtn).visibility = View.GONE
        panel().visibility = View.VISIBLE
        panelShowing = true
    }

    internal fun showErrorPanel(detail: String?) {
        findViewById<TextView>(R.id.setupTitle).setText(R.string.setup_unreachable_title)
        findViewById<TextView>(R.id.setupMessage).text =
            Prefs.pmsUrl(this) + (if (detail.isNullOrBlank()) "" else "\n\n$detail") +
                "\n\nCheck that the tablet is on the same network as the server, then retry — " +
                "or open Settings to correct the Server URL."
        findViewById<Button>(R.id.setupSettingsBtn).setText(R.string.setup_open_settings)
        findViewById<Button>(R.id.setupRetryBtn).visibility = View.VISIBLE
        panel().visibility = View.VISIBLE
        panelShowing = true
    }

    internal fun hidePanel() {
        panel().visibility = View.GONE
        panelShowing = false
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureCommon(wv: WebView, isMain: Boolean = false) {
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Required for window.open() popups; without it they are blocked.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(wv, bridgeScript, setOf("*"))
        }
        wv.webViewClient = mainWebViewClient(isMain, this)
        // WebChromeClient is what actually delivers window.open() requests as a new WebView.
        wv.webChromeClient = captureChromeClient()
    }

    private fun captureChromeClient(): WebChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            val transport = resultMsg.obj as WebView.WebViewTransport
            // Give the popup a temporary WebView whose client captures the requested URL.
            val capture = WebView(this@MainActivity)
            capture.webViewClient = popupWindowClient(this@MainActivity)
            transport.webView = capture
            resultMsg.sendToTarget()
            return true
        }
    }

    // Queues a captured popup URL; queued popups are shown one at a time in the overlay.
    internal fun enqueuePopup(url: String) {
        popupQueue.addLast(url)
        if (!popupBusy) loadNextPopup()
    }

    // Show the next queued popup, or finish once the queue is empty.
    private fun loadNextPopup() {
        val nextUrl = popupQueue.removeFirstOrNull()
        if (nextUrl == null) {
            finishPopups()
            return
        }
        popupBusy = true
        ensurePopupWebView()
        findViewById<FrameLayout>(R.id.popupContainer).visibility = View.VISIBLE
        popupWebView?.loadUrl(nextUrl)
    }

    // A popup was closed. Advance to the next queued one; once the queue is empty, finish.
    private fun onPopupClosed() {
        popupBusy = false
        if (popupQueue.isNotEmpty()) loadNextPopup() else finishPopups()
    }

    // All queued popups are done — hide the overlay and refresh the main page.
    private fun finishPopups() {
        popupBusy = false
        findViewById<FrameLayout>(R.id.popupContainer).visibility = View.GONE
        popupWebView?.loadUrl("about:blank")
        // Ask the main page to reload its order, if it defines loadExistingOrder().
        webView.evaluateJavascript(
            "try{ if(typeof loadExistingOrder==='function') loadExistingOrder(); }catch(e){}",
            null,
        )
    }

    // Create the single popup WebView lazily (only ever shown when the queue is non-empty).
    private fun ensurePopupWebView() {
        if (popupWebView != null) return
        val wv = WebView(this)
        configureCommon(wv)
        wv.addJavascriptInterface(printerBridge, "AndroidPrinter")
        wv.addJavascriptInterface(PopupController(), "AndroidPopup")
        findViewById<FrameLayout>(R.id.popupContainer)
            .addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        popupWebView = wv
    }

    // ---------------- Hidden-corner admin gesture ----------------

    private fun wireSettingsHotspot() {
        findViewById<View>(R.id.settingsHotspot).setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - firstTapAt > 2000) { tapCount = 0; firstTapAt = now }
            tapCount++
            if (tapCount >= 5) { tapCount = 0; openSettings() }
        }
    }

    fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    // Normal entry (main-screen button): once kiosk is armed, Settings requires a supervisor PIN.
    // Unconfigured / not-armed => open freely (first-run & pre-setup). Admins always keep the
    // hidden 5-tap corner as a master escape hatch that bypasses this.
    private fun openSettingsGated() {
        if (!Prefs.hasPmsUrl(this) || panelShowing || !Prefs.kioskEnabled(this)) {
            openSettings()
            return
        }
        promptSupervisorPin()
    }

    private fun promptSupervisorPin() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = "Supervisor / Manager password"
        }
        val box = FrameLayout(this).apply {
            setPadding(48, 24, 48, 0)
            addView(input)
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("Supervisor / Manager access")
            .setMessage("Enter a POS supervisor or manager password to open Settings.")
            .setView(box)
            .setPositiveButton("Unlock", null)   // wired below so we can keep the dialog open on fail
            .setNegativeButton("Cancel", null)
            .create()
        dlg.setOnShowListener {
            val btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            btn.setOnClickListener {
                val pwd = input.text.toString()
                if (pwd.isEmpty()) { input.error = "Required"; return@setOnClickListener }
                btn.isEnabled = false
                verifySupervisor(pwd) { ok, err ->
                    runOnUiThread {
                        if (ok) {
                            dlg.dismiss()
                            openSettings()
                        } else {
                            btn.isEnabled = true
                            Toast.makeText(this, err ?: "Incorrect supervisor password",
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        dlg.show()
    }

    // Supervisor verification endpoint under the server's /pms/ path.
    private fun supervisorEndpoint(): String {
        val pms = Prefs.pmsUrl(this)
        val marker = "/pms/"
        val i = pms.indexOf(marker)
        val base = if (i >= 0) pms.substring(0, i + marker.length)
                   else "${Uri.parse(pms).scheme}://${Uri.parse(pms).host}" +
                        (if (Uri.parse(pms).port > 0) ":${Uri.parse(pms).port}" else "") + "/pms/"
        return base + "pos/v2/api/verify_supervisor.php"
    }

    private fun verifySupervisor(password: String, cb: (Boolean, String?) -> Unit) {
        Thread {
            try {
                val urlStr = supervisorEndpoint()
                val conn = URL(urlStr).openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Share the WebView's session cookies with the request.
                CookieManager.getInstance().getCookie(urlStr)?.let { conn.setRequestProperty("Cookie", it) }
                conn.outputStream.use {
                    it.write("password=${URLEncoder.encode(password, "UTF-8")}".toByteArray())
                }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                val ok = try { JSONObject(text).optBoolean("success", false) } catch (e: Exception) { false }
                cb(ok, if (ok) null else "Incorrect supervisor password")
            } catch (e: Exception) {
                cb(false, "Couldn't verify (server unreachable). Admins: use the hidden 5-tap top-left corner.")
            }
        }.start()
    }

    // ---------------- System bars + kiosk ----------------

    private fun applySystemBars() {
        val kiosk = Prefs.kioskEnabled(this)
        WindowCompat.setDecorFitsSystemWindows(window, !kiosk)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (kiosk) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onResume() {
        super.onResume()
        applySystemBars()
        // If there's no URL yet, always show the setup panel — prompting setup is accurate even
        // when the WebView still holds a stale page from before the URL was cleared.
        // If a URL exists, nothing is loaded yet and the setup panel isn't up, load it.
        if (!Prefs.hasPmsUrl(this)) {
            showSetupPanel()
        } else if (webView.url == null && !panelShowing) {
            webView.loadUrl(Prefs.pmsUrl(this))
        }

        // Kiosk lock-task: opt-in via Settings. Best effort — never crash if not permitted.
        if (Prefs.kioskEnabled(this)) startLockTaskSafely() else stopLockTaskSafely()
    }

    private fun startLockTaskSafely() {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) startLockTask()
        } catch (_: Exception) { /* not device-owner / unsupported: skip silently */ }
    }

    private fun stopLockTaskSafely() {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) stopLockTask()
        } catch (_: Exception) {}
    }

    // ---------------- Navigation ----------------

    // JS bridge the popup page calls (AndroidPopup.close()) to dismiss the overlay.
    inner class PopupController {
        @JavascriptInterface
        fun close() {
            runOnUiThread { onPopupClosed() }
        }
    }

    // Back behaviour: if the popup overlay is open, back dismisses it and advances the queue
    // rather than navigating the inner WebView. Otherwise the main WebView steps back in its history.
    // Kiosk: swallow the hardware Back key.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val overlayOpen = findViewById<FrameLayout>(R.id.popupContainer).visibility == View.VISIBLE
        if (overlayOpen) { onPopupClosed(); return }
        if (!panelShowing && webView.canGoBack()) { webView.goBack(); return }
        if (Prefs.kioskEnabled(this)) {
            Toast.makeText(this, "Use the POS to navigate", Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }
}
