/*
 * Hosts a conference site inside a WebView and connects page actions to Android features. Links
 * are routed by scheme and host in WebViewClient: phone, SMS and messaging links launch other
 * apps, while other-host pages go to the browser. A page file request is stored in
 * fileChooserCallback and passes through a camera-permission check, then a storage-permission
 * check, then a chooser. Its result comes back through fileChooserLauncher. A Firebase token is
 * fetched at start and kept in the companion object, so the page-callable WebAppInterface can read
 * it without an activity instance.
 */
package org.alvario.oac2022

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Properties holding the result launchers are initialised at construction, which registers them
 * before the activity starts, as registerForActivityResult requires.
 */
class MainActivity : AppCompatActivity() {

    lateinit var myWebView: WebView
    lateinit var progressBar: ProgressBar

    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Holds the WebView's pending file request from onShowFileChooser until a result or a
     * permission denial answers it.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var mCapturedImageURI: Uri? = null
    var imageUri: Uri? = null
    /**
     * Set by shouldOverrideUrlLoading from the clicked link's tail and read later by the call, SMS
     * and messaging helpers, so it holds only the most recent link's value.
     */
    var phoneNumber: String? = null

    /**
     * Its host is the one trusted origin: onPermissionRequest and shouldOverrideUrlLoading compare
     * page hosts against it.
     */
    private val url = "http://conference.example/app"
    val activity: Activity = this
    /**
     * Null until onCreate, so the permission checks that dereference it with !! must not run
     * earlier.
     */
    var context: Context? = null
    private val TAG = "MainActivity"

    private val FILECHOOSER_RESULTCODE = 1
    /**
     * A "file:"-prefixed path to the camera's output file, set in openFileChooser and read when
     * the chooser returns with no data.
     */
    private var cam_path: String? = null

    /**
     * Turns the chooser's result into the Uri array the WebView expects, then clears the pending
     * callback.
     */
    var fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        var results: Array<Uri> = arrayOf()

        // A cancelled chooser answers the page with null.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            fileChooserCallback?.onReceiveValue(null)
            return@registerForActivityResult
        }

        if (result.resultCode == Activity.RESULT_OK) {
            if (fileChooserCallback == null) {
                return@registerForActivityResult
            }
            var path: String? = null
            var clipData: ClipData? = null
            // A camera capture that writes to EXTRA_OUTPUT can return no data Intent; the !! then
            // throws, leaving both clipData and path null.
            try {
                clipData = result.data!!.clipData
                path = result.data!!.dataString
            } catch (e: Exception) {
                clipData = null
            }
            val dataString = cam_path
            // With no returned data, the image is taken to be the file the camera wrote at
            // cam_path.
            if (clipData == null && path == null && dataString != null) {
                results = arrayOf(Uri.parse(dataString))
            } else if (clipData != null){
                val size = clipData.itemCount
                results = arrayOfNulls<Uri>(size) as Array<Uri>
                var i = 0
                while (i < size) {
                    results[i] = clipData.getItemAt(i).uri
                    i++
                }
            } else {
                // The single-pick case arrives here with path set. If the extras have no "data"
                // bitmap, the exception is swallowed and path keeps the picked item's URI string.
                // If a thumbnail is present, path is replaced by the MediaStore URI from
                // insertImage.
                try {
                    val photo = result.data!!.extras!!["data"] as Bitmap
                    val bytes = ByteArrayOutputStream()
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                    path = MediaStore.Images.Media.insertImage(activity.contentResolver, photo, null, null)
                } catch (ignored: Exception) { }
                results = arrayOf(Uri.parse(path))
            }
        }
        // Result codes other than OK and CANCELED reach here with the empty array.
        fileChooserCallback!!.onReceiveValue(results)
        fileChooserCallback = null
    }
    /**
     * The camera grant leads to the storage check, so the chooser opens only after both
     * permissions are granted; denial answers the page with null.
     */
    val requestCameraPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                checkStoragePermission()
            } else {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }
        }

    /**
     * The second step of the permission chain, which opens the chooser once storage access is
     * granted.
     */
    val requestStoragePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                openFileChooser()
            } else {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }
        }

    /**
     * A denial here drops the call silently, with no message to the page or user.
     */
    val requestCallPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                openCallManager()
            }
        }

    val requestSmsPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                sendSms()
            }
        }

    companion object {
        /**
         * Null until the asynchronous fetch in settingFirebase succeeds, so any page call made
         * before then passes null.
         */
        var firebaseToken: String? = null
    }

    var data = "<html>\n" +
            "<input type=\"button\" value=\"Say hello\" onClick=\"showAndroidToast('Hello Android!')\" />\n" +
            "</html>\n" +
            "<script type=\"text/javascript\">\n" +
            "    function showAndroidToast(toast) {\n" +
            "        Android.showToast(toast);\n" +
            "    }\n" +
            "</script>"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        context = activity
        myWebView = findViewById(R.id.webview)
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowContentAccess = true
        myWebView.settings.domStorageEnabled = true
        myWebView.settings.loadsImagesAutomatically = true
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // An HTTPS page is blocked from loading HTTP subresources.
            myWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        settingFirebase()

        myWebView.webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) {
                activity.runOnUiThread {
                    // Camera or microphone requests are granted only to pages whose origin host
                    // matches url's host; any other origin, or a missing origin, is denied.
                    if (request.origin?.host == Uri.parse(url).host) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
           override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                        // Stored before the permission chain starts, so each launcher callback can
                        // answer this request.
                        fileChooserCallback = filePathCallback
                checkCameraPermission()
                // Returning true tells the WebView the request is being handled and a value will
                // come through filePathCallback.
                return true
            }
        }

        progressBar = findViewById(R.id.progressBar)
        myWebView.webViewClient = WebViewClient()
        myWebView.loadUrl(url)
        myWebView.addJavascriptInterface(WebAppInterface(this), "Android")

    }

    /**
     * Starts the chain camera → storage → chooser; each step either proceeds at once or waits for
     * its permission launcher.
     */
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            checkStoragePermission()
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openFileChooser()
        } else {
            requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Builds a chooser over any openable content. A camera capture entry is added first when the
     * image file can be created, so the page gets one list offering both options.
     */
    private fun openFileChooser() {
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent!!.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImage()
                // createImage throwing IOException skips the lines below, leaving photoFile null
                // and dropping the camera entry.
                takePictureIntent.putExtra("PhotoPath", cam_path)
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Log.e("Activity", "File creation failed", ex)
            }
            if (photoFile != null) {
                // The "file:" prefix makes Uri.parse in fileChooserLauncher yield a file-scheme
                // URI, for example "file:/…/file_x_123.jpg".
                cam_path = "file:" + photoFile.absolutePath
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile)
                )
            } else {
                takePictureIntent = null
            }
        }
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "*/*"
        // An empty array when the camera entry was dropped, so the chooser shows only content
        // sources.
        val intentArray: Array<Intent?> = takePictureIntent?.let { arrayOf(it) } ?: arrayOfNulls<Intent>(0)
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        fileChooserLauncher.launch(chooserIntent)

    }

    // webviewclient subclass loads the conference's hyperlinks in the existing webview
    inner class WebViewClient : android.webkit.WebViewClient() {
        // when you click on a hyperlink of the conference in your webview, we load it in our webview itself;
        // pages of other hosts open in the browser, away from the "Android" interface
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Order matters: the PDF test runs first, so a PDF on any host opens through the
            // document viewer inside this WebView rather than going to the browser.
            if (url.endsWith(".pdf")) {
                view.loadUrl("https://docs.google.com/gview?embedded=true&url=$url")
            } else if (url.startsWith("whatsapp")) {
                // The first ten characters are dropped; the three "tel"/"sms" branches below drop
                // four, which for "tel:5550100" leaves "5550100".
                phoneNumber = url.substring(10)
                openWhatsApp()
            } else if (url.startsWith("tel")) {
                phoneNumber = url.substring(4)
                checkCallPermission()
            } else if (url.startsWith("sms")) {
                phoneNumber = url.substring(4)
                sendSms()
            } else if (url.startsWith("http") && Uri.parse(url).host != Uri.parse(this@MainActivity.url).host) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                view.loadUrl(url)
            }
            // Always true, so the WebView never navigates on its own; even same-host pages load
            // only through the view.loadUrl calls above.
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Hides the spinner after the first finished page load; nothing shown here makes it
            // visible again.
            progressBar.visibility = View.GONE
        }
    }

    private fun settingFirebase() {
        // The listener runs later, once the token task completes. On failure it logs and leaves
        // firebaseToken unchanged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            firebaseToken = task.result
            getString(R.string.token, firebaseToken)
        })
    }

    /**
     * openWhatsApp : This method is use to open
     * WhatsApp application if user have it in their
     * device else it will show a toast message
     */
    private fun openWhatsApp() {
        // The link target is built from phoneNumber as it stands, with no cleanup.
        var url = "https://api.whatsapp.com/send?phone=$phoneNumber"
        try {
            val pm: PackageManager = context!!.getPackageManager()
            // Used only as a presence test: a missing package throws NameNotFoundException, which
            // shows the toast instead of opening the link.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(context, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT)
                .show()
            e.printStackTrace()
        }
    }


    /**
     * createImage : This method is use to create
     * a file that being accessed from the chooser intent.
     * @return File
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun createImage(): File? {
        // createTempFile inserts random digits between this prefix and ".jpg", so files created in
        // the same second still get distinct names.
        val timeStamp = SimpleDateFormat("yyyy_mm_ss").format(Date())
        val imageFileName = "file_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        getExternalFilesDirs(Environment.DIRECTORY_PICTURES)
        val albumDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Event2022"
        )
        // Create the storage directory if it does not exist
        if (!albumDir.exists()) {
            albumDir.mkdir()
        }
        // From API level R, the file goes under the public Pictures/Event2022 folder; earlier
        // levels use the app's own external Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return File.createTempFile(imageFileName, ".jpg", albumDir)
        } else {
            return File.createTempFile(imageFileName, ".jpg", storageDir)
        }
    }

    private fun openEmailIntent() {
        val email = Intent(Intent.ACTION_SEND)
        email.type = "text/plain"
        val subject = ""
        val message = ""
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, message)
        startActivity(Intent.createChooser(email, "Send Message"))
    }

    /**
     * Places the call directly when CALL_PHONE is already held; otherwise it asks and lets the
     * launcher place the call on a grant.
     */
    private fun checkCallPermission() {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.CALL_PHONE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                openCallManager()
            } else {
                requestCallPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
            }

    }

    private fun checkSmsPermission() {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.SEND_SMS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                sendSms()
            } else {
                requestSmsPermissionLauncher.launch(Manifest.permission.SEND_SMS)
            }

    }

    private fun sendSms() {
        // ACTION_SENDTO with an "smsto:" URI opens a messaging app's compose screen rather than
        // sending a message, so it needs no SMS permission.
        val uri = Uri.parse("smsto:" + phoneNumber)
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra("sms_body", "")
        context!!.startActivity(intent)
    }

    private fun openCallManager() {
        try {
            // ACTION_CALL dials at once. Any failure to start it, such as a missing handler or a
            // revoked permission, is caught and shown as a toast.
            val phoneIntent = Intent(Intent.ACTION_CALL)
            phoneIntent.data =
                Uri.parse("tel:" + phoneNumber)
            context!!.startActivity(phoneIntent)
        } catch (e: Exception) {
            Toast.makeText(context, "Call could not be placed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The Back key walks back through the WebView's history before it can leave the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
            myWebView.goBack()
            return true
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Exposed to page scripts as the "Android" object. It takes a Context rather than the
     * activity, so it reads the token from the companion object.
     */
    class WebAppInterface(private val mContext: Context) {

        /** Sends the colon-separated values from the web page to the service */
        @JavascriptInterface
        fun showToast(values: String) {
            // The device's ANDROID_ID goes with every call as the first argument.
            val androidId: String = Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ANDROID_ID)
            // At least three colon-separated fields are required, or list[2] throws. "a:b:c"
            // passes "a", "b", "c", and any fields after the third are ignored.
            val list = values.split(":")
            // The response body is read and the result is discarded; nothing is returned to the
            // page.
            NetworkCall().callService(
                androidId,
                "Android",
                list[0],
                list[1],
                list[2],
                firebaseToken, mContext,
            ) { response, responseCode ->
                if (response != null) {
                    response.string()
                }
            }
        }
    }

}
