/*
 * Robolectric tests that drive MainActivity through its WebView client, chrome client and
 * "Android" JavaScript interface, then check the URLs loaded, the intents started and the toasts
 * shown. Each test gets a freshly set-up activity from start(). started() pops the activity's
 * started intents one by one, oldest first. grantAsked answers the runtime permission screen the
 * activity opens. Permission prompts must therefore be answered in the order the activity raises
 * them, since each one is the next started intent.
 */
package org.alvario.oac2022

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private companion object {
        /**
         * Extra keys Android uses in the permission request intent and its result; grantAsked
         * checks the first and fills both into the reply.
         */
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    private lateinit var activity: MainActivity
    /**
     * Getters, so they always follow the current activity's WebView and the clients the activity
     * installed on it.
     */
    private val webView get() = activity.myWebView
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    @Before
    fun start() {
        // The token is static, so it is cleared before each activity is built; otherwise one
        // test's fetched token would carry into the next.
        MainActivity.firebaseToken = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Pops the oldest intent the activity started, so successive calls see successive intents.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    /** Grants or denies the permission that the activity asks for, delivering the answer as Android does. */
    private fun grantAsked(permission: String, granted: Boolean = true) {
        val ask = started()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.action)
        assertArrayEquals(arrayOf(permission), ask.getStringArrayExtra(PERMISSION_NAMES))
        // Granting in the application as well lets any later permission check by the activity see
        // the grant; a denial leaves the permission ungranted.
        if (granted) shadowOf(activity.application).grantPermissions(permission)
        // Delivers the reply to whoever launched this request intent for a result, as the system
        // permission screen would.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PERMISSION_NAMES, arrayOf(permission))
            .putExtra(PERMISSION_RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    }

    @Test
    fun startLoadsConferenceAppAndHidesProgressOnceLoaded() {
        assertEquals("http://conference.example/app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MainActivity.WebAppInterface)
        // The progress bar stays visible until the client reports the page finished.
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        client.onPageFinished(webView, "http://conference.example/app")
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun startFetchesPushToken() {
        // Runs pending main-thread work so the token task's listener has stored the token before
        // it is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FirebaseMessaging.getInstance().token.result, MainActivity.firebaseToken)
    }

    @Test
    fun pageRegistersDeviceWithConferenceService() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("registered"))
            // With the JVM proxy properties set, OkHttp's default proxy selector sends plain-HTTP
            // requests to the mock server, so the real registration URL stays in the request line.
            System.setProperty("http.proxyHost", server.hostName)
            System.setProperty("http.proxyPort", server.port.toString())
            try {
                // Gives the Robolectric device a known ANDROID_ID for the form to carry.
                Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "00112233aabbccdd")
                (shadowOf(webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface).showToast("7:12:guest")
                // Waits up to ten seconds; !! fails the test if no request arrived.
                val request = server.takeRequest(10, TimeUnit.SECONDS)!!
                assertEquals("POST http://conference.example/app/register HTTP/1.1", request.requestLine)
                assertEquals(
                    "android_id=00112233aabbccdd&device_type=Android&value1=7&value2=12&value3=guest" +
                        "&firebase_token=" + MainActivity.firebaseToken,
                    request.body.readUtf8()
                )
                // Waits until the enqueued call, including its callback, has finished before the
                // server is closed.
                while (NetworkCall.client.dispatcher.runningCallsCount() > 0) Thread.sleep(20)
            } finally {
                // Cleared so later tests connect directly.
                System.clearProperty("http.proxyHost")
                System.clearProperty("http.proxyPort")
            }
        }
    }

    @Test
    fun pdfLinkOpensInDocsViewerConferenceLinksLoadInWebViewOthersInBrowser() {
        // A .pdf link is handled by loading the docs viewer with embedded=true and the link
        // appended unencoded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://conference.example/agenda.pdf"))
        assertEquals(
            "https://docs.google.com/gview?embedded=true&url=http://conference.example/agenda.pdf",
            shadowOf(webView).lastLoadedUrl
        )
        // A link on the conference host is loaded in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://conference.example/speakers"))
        assertEquals("http://conference.example/speakers", shadowOf(webView).lastLoadedUrl)
        // A link to any other host is still reported as handled, but nothing is loaded;
        // lastLoadedUrl stays the speakers page and a VIEW intent goes to the browser.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://sponsor.example/"))
        assertEquals("http://conference.example/speakers", shadowOf(webView).lastLoadedUrl)
        // Compared through toUri because Intent has no value equality.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://sponsor.example/")).toUri(0), started().toUri(0))
    }

    @Test
    fun whatsAppLinkOpensChatWhenInstalledElseToast() {
        // With no com.whatsapp package installed, the link only raises a toast and starts nothing.
        client.shouldOverrideUrlLoading(webView, "whatsapp:+34600111222")
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        client.shouldOverrideUrlLoading(webView, "whatsapp:+34600111222")
        val chat = started()
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The scheme and the plus sign are dropped: "whatsapp:+34600111222" becomes
        // phone=34600111222.
        assertEquals("https://api.whatsapp.com/send?phone=34600111222", chat.dataString)
    }

    @Test
    fun telLinkCallsWithPermissionElseAsksAndCallsOnceGranted() {
        // Without CALL_PHONE, the first tel link asks for it, and the call for that same number
        // starts once the permission is granted.
        client.shouldOverrideUrlLoading(webView, "tel:+34600111222")
        grantAsked(Manifest.permission.CALL_PHONE)
        var call = started()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+34600111222", call.dataString)

        // The permission is now held, so this link calls directly with no prompt to answer.
        client.shouldOverrideUrlLoading(webView, "tel:+34600333444")
        call = started()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+34600333444", call.dataString)
    }

    @Test
    fun smsLinkOpensMessageScreenForTheNumber() {
        client.shouldOverrideUrlLoading(webView, "sms:+34600111222")
        val message = started()
        assertEquals(Intent.ACTION_SENDTO, message.action)
        // The tel-style number is kept, but the scheme changes to smsto for SENDTO.
        assertEquals("smsto:+34600111222", message.dataString)
    }

    @Test
    fun fileUploadAsksCameraThenStorageThenHandsCameraPhotoToPage() {
        // Registers an app for the capture intent so the activity finds a camera and offers it in
        // the chooser.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        )
        // The pictures directory must exist for the photo file to be created in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        var handed: Array<Uri>? = null
        chrome.onShowFileChooser(webView, ValueCallback { handed = it }, null)
        // Camera is asked first, storage only after the camera grant arrives.
        grantAsked(Manifest.permission.CAMERA)
        grantAsked(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a pick-any-file intent, with the camera capture as its single extra
        // choice.
        val files = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, files.action)
        assertEquals("*/*", files.type)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(photo.path!!.contains("Event2022"))

        // RESULT_OK with no data means the photo was taken, so the page gets the camera file as a
        // file: URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(Uri.parse("file:" + photo.path)), handed!!.toList())
    }

    @Test
    fun fileUploadHandsNothingToPageWhenCameraOrStorageDenied() {
        // false: camera denied, so storage is never asked. true: camera granted, storage denied.
        // Either way the page must receive null.
        val results = listOf(false, true).map { cameraGranted ->
            var handed: Array<Uri>? = arrayOf()
            chrome.onShowFileChooser(webView, ValueCallback { handed = it }, null)
            grantAsked(Manifest.permission.CAMERA, cameraGranted)
            if (cameraGranted) grantAsked(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)
            handed
        }
        assertEquals(listOf(null, null), results)
    }

    @Test
    fun fileUploadHandsPickedFilesToPageAndNothingOnCancel() {
        // Granting up front skips both prompts, so the next started intent is the chooser itself.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val one = Uri.parse("content://docs/badge.pdf")
        val two = Uri.parse("content://docs/photo.jpg")
        val picked = Intent().apply {
            clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) }
        }
        // Several clip items reach the page in order, a lone data URI is used when there is no
        // clip, and cancelling hands null.
        val results = listOf(
            Activity.RESULT_OK to picked,
            Activity.RESULT_OK to Intent().setData(one),
            Activity.RESULT_CANCELED to null
        ).map { (code, data) ->
            var handed: Array<Uri>? = arrayOf()
            chrome.onShowFileChooser(webView, ValueCallback { handed = it }, null)
            shadowOf(activity).receiveResult(started(), code, data)
            handed?.toList()
        }
        assertEquals(listOf(listOf(one, two), listOf(one), null), results)
    }

    @Test
    fun fileUploadCancelledAfterActivityIsRecreatedDoesNotCrash() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The WebView parameter is null here, so the chooser cannot depend on it.
        shadowOf(controller.get().myWebView).webChromeClient.onShowFileChooser(null, ValueCallback {}, null)
        val requestCode = shadowOf(controller.get()).nextStartedActivityForResult.requestCode
        // Dispatching the cancel to the recreated activity's registry under the old request code
        // must not throw; the test has no assertion beyond that.
        controller.recreate().get().activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun pagePermissionRequestsGrantedForConferenceHostOnly() {
        // Records the answer, and grant counts only when it covers every resource the request
        // asked for.
        class Request(private val from: String) : PermissionRequest() {
            var granted: Boolean? = null
            override fun getOrigin(): Uri = Uri.parse(from)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.contentEquals(getResources()) }
            override fun deny() { granted = false }
        }
        val conference = Request("http://conference.example/")
        val other = Request("http://other.example/")
        chrome.onPermissionRequest(conference)
        chrome.onPermissionRequest(other)
        assertEquals(true, conference.granted)
        // Requests from the conference host get all their resources, while requests from any other
        // origin are denied.
        assertEquals(false, other.granted)
    }

    @Test
    fun backKeyGoesBackInWebViewHistoryElseDoesTheDefault() {
        // A full key press, down then up.
        fun back() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // Two history entries, so the WebView can go back once.
        shadowOf(webView).pushEntryToHistory("http://conference.example/app")
        shadowOf(webView).pushEntryToHistory("http://conference.example/speakers")
        // The first press goes back in the WebView and the activity stays open.
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After that step the WebView has no earlier entry, so goBack is not called again and the
        // default back action finishes the activity.
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
