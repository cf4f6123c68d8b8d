package org.alvario.oac2022

import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom

/**
 * The start: runs MainActivity in Robolectric, its host here (`mvn test -Dtest=Start`), and prints
 * the URL its WebView loaded and the push token. With -Dpage=a:b:c it also does what the page's
 * JavaScript does: calls the "Android" interface with that text, from a device with an ANDROID_ID.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.myWebView)
        println("WebView loaded: " + webView.lastLoadedUrl)
        println("push token: " + MainActivity.firebaseToken)
        val page = System.getProperty("page") ?: return
        val androidId = "%016x".format(SecureRandom().nextLong())
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        (webView.getJavascriptInterface("Android") as MainActivity.WebAppInterface).showToast(page)
        while (NetworkCall.client.dispatcher.runningCallsCount() > 0) Thread.sleep(50)
    }
}
