/*
 * Exercises the media module of the JS bridge from the page's side. It covers audio preparation,
 * permission status, permission requests answered as a user would, opening app settings, and
 * saving images and files into MediaStore. Each call posts a message through NativeBridge and
 * reads back the reply that native code evaluates in the WebView. Code 0 means success and -1 an
 * error.
 */
package com.jalverel.app

import android.Manifest
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MediaBridgeTest : AppTestSupport() {
    @Test
    fun permissionsAndAudioThroughTheMediaBridge() {
        val activity = launchHome()
        val web = readyPage(activity)
        val audio = call(web, "media", "prepareAudioPlayback").data
        // The reply reports Android with no gesture needed for autoplay, and the WebView setting
        // agrees.
        assertEquals("android" to false, audio["platform"] to audio["autoplayRequiresGesture"])
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertEquals("notDetermined", call(web, "media", "getPermissionStatus", mapOf("permission" to "camera")).data["status"])
        assertEquals("unsupported", call(web, "media", "getPermissionStatus", mapOf("permission" to "gps")).data["status"])
        // Without a permission name the call fails with code -1.
        assertEquals(-1, call(web, "media", "getPermissionStatus").code)

        // Posted rather than called, because the reply only comes once the permission request has
        // been answered.
        postFromPage(web, """{"id":"cam","module":"media","action":"requestPermission","data":{"permission":"camera"}}""")
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        // A denial of this request is reported as permanentlyDenied, and later status queries
        // return the same status.
        assertEquals(-1 to "permanentlyDenied", lastToPage(web).let { it.code to it.data["status"] })
        assertEquals("permanentlyDenied", call(web, "media", "getPermissionStatus", mapOf("permission" to "camera")).data["status"])

        // The permission name is matched regardless of case: Microphone leads to a RECORD_AUDIO
        // request.
        postFromPage(web, """{"id":"mic","module":"media","action":"requestPermission","data":{"permission":"Microphone"}}""")
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals(0 to "granted", lastToPage(web).let { it.code to it.data["status"] })
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        assertEquals(0, call(web, "media", "openAppSettings").code)
        // openAppSettings starts the app-details settings screen and answers 0.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun savesFromBase64AndFromAUrlLandInMediaStore() {
        TestServer.serve("/docs/report.txt", "report", "text/plain")
        val activity = launchHome()
        val web = readyPage(activity)
        // A data URL whose payload is the three bytes of the text png. Only the prefix names it as
        // an image.
        val png = "data:image/png;base64," + Base64.encodeToString("png".toByteArray(), Base64.NO_WRAP)
        val image = call(web, "media", "saveImage", mapOf("base64" to png, "fileName" to "photo.PNG"))
        // The returned uri varies, so it is removed before comparing. The file name keeps its case
        // and the MIME type is image/png.
        assertEquals(mapOf("fileName" to "photo.PNG", "mimeType" to "image/png"), image.data - "uri")
        val file = call(web, "media", "saveFile", mapOf("url" to "${TestServer.BASE}/docs/report.txt"))
        // With no fileName given, the name is taken from the URL's last path segment and
        // text/plain is reported.
        assertEquals("report.txt" to "text/plain", file.data["fileName"] to file.data["mimeType"])
        val inserted = shadowOf(activity.contentResolver).insertStatements
        // The image goes to the images collection and the file to Downloads, one insert each, in
        // call order.
        assertEquals(listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Downloads.EXTERNAL_CONTENT_URI), inserted.map { it.uri })
        assertEquals("photo.PNG", inserted.first().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        // saveVideo with neither url nor base64 fails with -1 and a missing-parameter message.
        assertEquals(-1 to "缺少 url 或 base64 参数", call(web, "media", "saveVideo").let { it.code to it.message })
        // An unregistered path answers 404, so the download fails and the message starts with the
        // save-failed prefix.
        val failed = call(web, "media", "saveFile", mapOf("url" to "${TestServer.BASE}/missing.bin"))
        assertEquals(-1, failed.code)
        assertEquals(true, failed.message.startsWith("保存失败"))
    }
}
