/*
 * Hosts a hybrid shell in which one Activity carries an H5 WebView, with a Unity player shown over
 * it. The Activity registers the "app" and "media" bridge handlers and passes its lifecycle on to
 * UnityRuntimeManager. It switches the system bars between web and Unity modes, runs runtime
 * permission flows for WebView capture, the file chooser and bridge calls, and saves downloaded or
 * base64 content into shared storage. Each permission or chooser flow keeps its state in pending*
 * fields between the launch and the result callback, and the result callback clears them. The
 * Compose functions below run startup in this order: load a config, show a splash overlay for a
 * minimum time, then the privacy screen, the content home or the error page. They share remembered
 * MutableStates that HybridAppScreen passes to the startup helpers.
 */
package com.jalverel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.jalverel.app.manager.AppLinkManager
import com.jalverel.app.manager.BridgeManager
import com.jalverel.app.manager.CachedSplashMediaAsset
import com.jalverel.app.manager.ConfigManager
import com.jalverel.app.manager.NetworkMonitor
import com.jalverel.app.manager.PrivacyManager
import com.jalverel.app.manager.SplashMediaCacheManager
import com.jalverel.app.manager.SplashMediaType
import com.jalverel.app.manager.UnityRuntimeManager
import com.jalverel.app.model.AppConfig
import com.jalverel.app.model.AppState
import com.jalverel.app.model.BridgeMessage
import com.jalverel.app.sdk.IAPManager
import com.jalverel.app.sdk.WeChatSDK
import com.jalverel.app.ui.theme.AndoridappTheme
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Android 端主 Activity，负责承载混合应用壳、运行时托管和统一 Bridge 注册。
 *
 * 它同时统筹小程序 WebView 与 Unity 两种容器，并在 Activity 生命周期内完成权限申请、文件选择、
 * 状态栏样式切换、SDK 注册以及资源清理。
 */
class MainActivity : ComponentActivity() {
    // 核心通信管理器实例，统领所有 JS <-> Unity <-> Native 通信逻辑
    private val bridgeManager = BridgeManager.getInstance()

    // === 原生 IAP SDK 实例 (WebView 与 Unity 共用) ===
    private var iapManager: IAPManager? = null

    // 当前运行时根据容器状态动态切换状态栏显隐效果
    private var shouldShowStatusBar = true
    /**
     * Read only by applyStatusBarMode in web mode, where it sets both the status and the
     * navigation bar icons. Unity mode forces light-appearance off whatever this holds, so a
     * change made while Unity is shown takes effect on the next return to web.
     */
    private var shouldUseDarkStatusBarIconsForWeb = false
    /**
     * Null means the feature is off. An empty list is enabled but protects no route. Entries are
     * already normalized by normalizeRouteToken and made distinct.
     */
    private var webBackNavigationWhitelist: List<String>? = null
    /**
     * Distinct identity objects used as Handler tokens, so each mode's pending replays can be
     * cancelled without touching the other mode's.
     */
    private val webStatusBarReplayToken = Any()
    private val unityStatusBarReplayToken = Any()
    /**
     * elapsedRealtime of the last back press that showed the exit toast. A second press within
     * 2000 ms of it finishes the app.
     */
    private var lastExitAttemptAt = 0L
    /**
     * Main-looper handler. It carries the timed status-bar replays and brings media-save results
     * back from the worker thread before any bridge callback is sent.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * At most one WebView permission request waits at a time. A newer request denies this one
     * before it takes its place.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Resources granted to pendingPermissionRequest as a whole once every missing runtime
     * permission is granted.
     */
    private var pendingRequestedResources: Array<String> = emptyArray()
    /**
     * Set by both the WebView permission path and the file chooser path, because both share
     * permissionLauncher. It names the permissions for the settings dialog on denial and is
     * emptied after each result.
     */
    private var pendingRuntimePermissionNames: Array<String> = emptyArray()

    /**
     * Records which permissions have been requested at least once. Without it, getPermissionStatus
     * could not tell a never-asked permission from a permanently denied one, because
     * shouldShowRequestPermissionRationale returns false in both cases.
     */
    private val permissionPrefs by lazy {
        getSharedPreferences("runtime_permission_state", Context.MODE_PRIVATE)
    }

    /**
     * Permissions, success action and denial action for the one bridge request in flight. They are
     * kept apart from the WebView fields because bridgePermissionLauncher is a separate launcher.
     * A later bridge request made before the result replaces all three.
     */
    private var pendingBridgePermissionNames: Array<String> = emptyArray()

    /**
     * Invoked with no arguments once every requested permission is granted.
     */
    private var pendingBridgePermissionAction: (() -> Unit)? = null

    /**
     * Receives a map from each requested permission name to its getPermissionStatus value, read
     * after the dialog closes.
     */
    private var pendingBridgePermissionDeniedAction: ((Map<String, String>) -> Unit)? = null

    /**
     * The WebView's file chooser callback. The code answers it with the chosen URIs or with null
     * on cancel, denial, launch failure, replacement by a new chooser or destroy.
     */
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * FileProvider URIs of temp files handed to camera intents. They are the last fallback in
     * extractChooserUris, and the code empties them after each chooser result or failure.
     */
    private var pendingCapturedMediaUris: List<Uri> = emptyList()

    /**
     * Deferred chooser launch. permissionLauncher runs it only when every requested permission is
     * granted.
     */
    private var pendingFileChooserAction: (() -> Unit)? = null

    // 读取缓存的启动页素材，注册各类 Bridge 并组装 Compose 界面
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before setContent so the first composed frame of the startup overlay can already
        // show the cached splash media.
        val cachedSplashAsset = SplashMediaCacheManager.loadCachedAsset()
        // 系统 SplashScreen 退出时直接移除闪屏视图。
        val splashScreen = installSplashScreen()
        splashScreen.setOnExitAnimationListener { splashScreenViewProvider ->
            splashScreenViewProvider.remove()
        }

        // super.onCreate comes after installSplashScreen, as the AndroidX splash screen API
        // requires.
        super.onCreate(savedInstanceState)
        // Hands the launch intent's link to AppLinkManager. HybridHome later reads
        // AppLinkManager.currentRoute to pick the first URL to load.
        AppLinkManager.handleIntent(intent)
        // The app starts in web mode. This sets shouldShowStatusBar and schedules the web replays
        // before any content exists.
        showStatusBarForWebContent()

        // 将当前 Activity 绑定为 Unity 运行时的宿主。
        UnityRuntimeManager.bindHostActivity(this)

        // 初始化并挂载原生 IAP SDK
        iapManager = IAPManager(this)
        // The IAP manager is initialised before it registers its handlers, and onDestroy tears it
        // down.
        iapManager?.init()
        iapManager?.registerBridge(bridgeManager)

        WeChatSDK.registerBridge(bridgeManager)
        // The "app" and "media" handlers are registered before setContent, which is where the
        // WebView that sends their messages is created.
        registerAppBridge()
        registerMediaBridge()
        // 渲染混合容器首屏，当前页面只负责把 Bridge 与 Compose UI 组装起来。
        setContent {
            AndoridappTheme {
                // 混合容器界面：由 WebView 和 Unity 共用一个窗口承载。
                HybridAppScreen(
                    activity = this,
                    bridgeManager = bridgeManager,
                    startupSplashAsset = cachedSplashAsset,
                )
            }
        }
        // Queued on the decor view, so this replay round starts only after the content set above
        // has been attached.
        window.decorView.post {
            reapplyWebStatusBarIfNeeded("初始化完成")
        }
    }

    /**
     * 接收来自 Unity 的消息数据
     */
    fun onUnityMessage(json: String) {
        // 转发到 BridgeManager 派发给相应 Handler
        bridgeManager.onUnityMessage(json)
    }

    // 把 Activity 生命周期同步转发给 Unity 运行时。
    override fun onStart() {
        // Re-applies the current bar mode and rebinds this instance as host before the runtime's
        // own start call.
        super.onStart()
        applyStatusBarMode()
        UnityRuntimeManager.bindHostActivity(this)
        UnityRuntimeManager.onStart()
    }

    /**
     * Forwards the stop to the runtime after the framework's own onStop.
     */
    override fun onStop() {
        super.onStop()
        UnityRuntimeManager.onStop()
    }

    /**
     * Forwards the pause to the runtime after the framework's own onPause.
     */
    override fun onPause() {
        super.onPause()
        UnityRuntimeManager.onPause()
    }

    /**
     * The host is rebound before resume, so the runtime resumes against this Activity instance.
     */
    override fun onResume() {
        super.onResume()
        applyStatusBarMode()
        UnityRuntimeManager.bindHostActivity(this)
        UnityRuntimeManager.resume()
    }

    /**
     * setIntent makes later getIntent calls return the new link, and AppLinkManager processes it
     * as it did the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        AppLinkManager.handleIntent(intent)
    }

    /**
     * On gaining focus, the bar mode is re-applied and the host rebound before the runtime hears
     * of the focus change. Losing focus is only forwarded.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // 获得焦点时恢复状态栏并重新绑定宿主，同时把焦点变化通知 Unity。
        if (hasFocus) {
            applyStatusBarMode()
            UnityRuntimeManager.bindHostActivity(this)
        }

        UnityRuntimeManager.windowFocusChanged(hasFocus)
    }

    /**
     * Entry to web mode, called from onCreate and from HybridHome's returnToWeb. The replay runs
     * because shouldShowStatusBar is now true.
     */
    fun showStatusBarForWebContent() {
        shouldShowStatusBar = true
        applyStatusBarMode()
        reapplyWebStatusBarIfNeeded("切换到网页")
    }

    /**
     * Entry to Unity mode, called when HybridHome opens a scene. It hides the status bar and
     * schedules Unity-mode replays.
     */
    fun hideStatusBarForUnity() {
        shouldShowStatusBar = false
        applyStatusBarMode()
        reapplyUnityStatusBarIfNeeded("切换到Unity")
    }

    /**
     * Normalizes, drops blank entries and de-duplicates. For example, [" /pages/home/ ",
     * "/pages/home?x=1", ""] becomes ["/pages/home"]. Null turns protection off.
     */
    fun setWebBackNavigationWhitelist(paths: List<String>?) {
        webBackNavigationWhitelist = paths
            ?.mapNotNull { normalizeRouteToken(it) }
            ?.distinct()
        Log.d(
            "APP.HybridWebView",
            "更新网页返回白名单 enabled=${webBackNavigationWhitelist != null} paths=${describeWebBackNavigationWhitelist()}",
        )
    }

    /**
     * A route is protected when any whitelist entry's candidate set shares at least one string
     * with the current URL's candidate set. Both sets come from buildRouteCandidates, so hash
     * routes and plain paths can match each other.
     */
    fun isCurrentWebRouteProtected(url: String?): Boolean {
        val whitelist = webBackNavigationWhitelist ?: return false
        if (whitelist.isEmpty()) return false

        val currentRouteCandidates = buildRouteCandidates(url)
        if (currentRouteCandidates.isEmpty()) return false

        return whitelist.any { whitelistedPath ->
            val whitelistedCandidates = buildRouteCandidates(whitelistedPath)
            whitelistedCandidates.any(currentRouteCandidates::contains)
        }
    }

    /**
     * Returns true in both branches, so the back press is always consumed. For example, a press at
     * 10 000 ms followed by one at 11 500 exits. A second press at 12 500 instead shows the toast
     * again and makes 12 500 the new baseline.
     */
    fun handleDoubleBackToExit(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastExitAttemptAt <= 2000L) {
            finishAffinity()
        } else {
            lastExitAttemptAt = now
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * The detail part is left out of the log line when it is null or blank.
     */
    fun logBackPressAction(action: String, detail: String? = null) {
        Log.d(
            "APP.HybridWebView",
            "返回动作决策 action=$action${if (detail.isNullOrBlank()) "" else " detail=$detail"}",
        )
    }

    fun logBackPressSnapshot(
        mode: String,
        webUrl: String? = null,
        whitelistHit: Boolean? = null,
        canGoBack: Boolean? = null,
        currentScene: String? = null,
        extra: String? = null,
    ) {
    }

    /**
     * Tells "not configured" (null) apart from an empty list in the whitelist log line.
     */
    private fun describeWebBackNavigationWhitelist(): String {
        val whitelist = webBackNavigationWhitelist ?: return "<未配置>"
        if (whitelist.isEmpty()) return "<空列表>"
        return whitelist.joinToString(prefix = "[", postfix = "]")
    }

    private fun describeRouteCandidates(raw: String?): String {
        val candidates = buildRouteCandidates(raw)
        if (candidates.isEmpty()) return "<空>"
        return candidates.joinToString(prefix = "[", postfix = "]")
    }

    /**
     * Trims, cuts off any query and strips trailing slashes except on a lone "/". A blank input
     * gives null. An input that empties out gives "/": both "///" and "?a=1" become "/".
     */
    private fun normalizeRouteToken(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        val withoutQuery = trimmed.substringBefore("?")
        val normalized = if (withoutQuery.length > 1) withoutQuery.trimEnd('/') else withoutQuery
        return normalized.ifBlank { "/" }
    }

    // 按标记顺序查找第一个出现的页面目录标记，截取出应用内路由路径
    private fun extractAppRoutePath(raw: String?): String? {
        val normalized = normalizeRouteToken(raw) ?: return null
        // List order wins over position. In "/package/x/pages/y", "/pages/" is tried first and
        // found, so the result is "/pages/y" rather than "/package/x/pages/y".
        val fromIndex = listOf("/pages/", "/subpackages/", "/package/")
            .asSequence()
            .mapNotNull { marker ->
                normalized.indexOf(marker).takeIf { it >= 0 }
            }
            .firstOrNull()
        if (fromIndex != null) {
            return normalized.substring(fromIndex)
        }
        // Markers without a leading slash, as in "#pages/a", get one added in front, giving
        // "/pages/a".
        val fallbackIndex = listOf("pages/", "subpackages/", "package/")
            .asSequence()
            .mapNotNull { marker ->
                normalized.indexOf(marker).takeIf { it >= 0 }
            }
            .firstOrNull()
        if (fallbackIndex != null) {
            return "/" + normalized.substring(fallbackIndex)
        }
        // With no marker, the normalized string is compared whole, so non-page paths still match
        // exactly.
        return normalized
    }

    /**
     * Builds every form a route might be written in. For "index.html#/pages/home?id=3", the path
     * gives "index.html", and the fragment gives "#/pages/home" and "/pages/home" (the query is
     * dropped). A whitelist entry "/pages/home" gives "/pages/home", so the two match.
     */
    private fun buildRouteCandidates(raw: String?): Set<String> {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return emptySet()
        val result = linkedSetOf<String>()
        // A value that Uri parsing rejects leaves parsed null. In that case only the raw-value
        // candidate below is added.
        val parsed = runCatching { value.toUri() }.getOrNull()
        // A null path reaches addCandidate, where normalizeRouteToken turns it into nothing.
        parsed?.path.let { path ->
            addCandidate(result, path)
        }
        // Hash and hashbang variants. The fragment "!/pages/a?x=1" adds "#!/pages/a", "!/pages/a",
        // "/pages/a" and "#/pages/a", and each adds "/pages/a" again through extractAppRoutePath.
        parsed?.fragment.let { fragment ->
            if (!fragment.isNullOrBlank()) {
                addCandidate(result, "#$fragment")
                addCandidate(result, fragment)
                val withoutBang = fragment.removePrefix("!")
                addCandidate(result, withoutBang)
                addCandidate(result, "#$withoutBang")
                addCandidate(result, withoutBang.substringBefore("?"))
            }
        }
        // The raw string itself counts only for bare paths with neither host nor scheme. A full
        // URL is compared through its path and fragment parts.
        if (parsed?.host.isNullOrBlank() && parsed?.scheme.isNullOrBlank()) {
            addCandidate(result, value)
        }
        return result
    }

    /**
     * Adds the normalized token plus its app route path. The set removes duplicates when the two
     * are equal.
     */
    private fun addCandidate(target: MutableSet<String>, raw: String?) {
        val normalized = normalizeRouteToken(raw) ?: return
        target += normalized
        extractAppRoutePath(normalized)?.let(target::add)
    }

    /**
     * Returns true in every branch, so the WebView treats the request as handled even when the
     * chooser later fails and answers null. When capture permissions are missing, the launch is
     * deferred until permissionLauncher's result.
     */
    fun launchWebFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // A chooser still waiting is answered with null before it is replaced, so the page behind
        // it is not left waiting.
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = filePathCallback

        val acceptTypes = fileChooserParams?.acceptTypes
            ?.filter { it.isNotBlank() }
            .orEmpty()
        val allowCapture = fileChooserParams?.isCaptureEnabled == true
        // With capture on and no accept types, the camera is still offered for photos. Video and
        // audio capture need an explicit video/ or audio/ type.
        val imageCaptureEnabled = allowCapture && (acceptTypes.isEmpty() || acceptTypes.any { it.startsWith("image/") })
        val videoCaptureEnabled = allowCapture && acceptTypes.any { it.startsWith("video/") }
        val audioCaptureEnabled = allowCapture && acceptTypes.any { it.startsWith("audio/") }
        val requiredPermissions = buildList {
            // Video capture asks for both the camera and the microphone, and distinct removes the
            // duplicate when image and video are both on.
            if (imageCaptureEnabled || videoCaptureEnabled) add(Manifest.permission.CAMERA)
            if (audioCaptureEnabled || videoCaptureEnabled) add(Manifest.permission.RECORD_AUDIO)
        }.distinct()

        // createFileChooserIntent runs inside this try. A failure there, or in launching, clears
        // the capture URIs and answers the page with null.
        val launchChooser = {
            try {
                fileChooserLauncher.launch(createFileChooserIntent(fileChooserParams))
            } catch (_: Exception) {
                pendingFileChooserCallback = null
                pendingCapturedMediaUris = emptyList()
                filePathCallback.onReceiveValue(null)
            }
        }

        val missingPermissions = requiredPermissions.filterNot { hasPermission(it) }
        // The chooser launch waits for the permission result. pendingRuntimePermissionNames lets a
        // denial open the settings dialog for exactly these permissions.
        if (missingPermissions.isNotEmpty()) {
            pendingRuntimePermissionNames = missingPermissions.toTypedArray()
            missingPermissions.forEach(::markPermissionRequested)
            pendingFileChooserAction = launchChooser
            permissionLauncher.launch(missingPermissions.toTypedArray())
            return true
        }

        launchChooser()
        return true
    }

    /**
     * Mirrors the capture rules in launchWebFileChooser and also builds the camera and recorder
     * intents. It is called only from inside launchChooser's try.
     */
    private fun createFileChooserIntent(fileChooserParams: WebChromeClient.FileChooserParams?): Intent {
        val acceptTypes = fileChooserParams?.acceptTypes
            ?.filter { it.isNotBlank() }
            .orEmpty()
        val hasImageAccept = acceptTypes.any { it.startsWith("image/") }
        val hasVideoAccept = acceptTypes.any { it.startsWith("video/") }
        val hasAudioAccept = acceptTypes.any { it.startsWith("audio/") }
        val captureRequested = fileChooserParams?.isCaptureEnabled == true
        val imageCaptureEnabled = captureRequested && (acceptTypes.isEmpty() || hasImageAccept)
        val videoCaptureEnabled = captureRequested && hasVideoAccept
        val audioCaptureEnabled = captureRequested && hasAudioAccept

        val documentIntent = (
            fileChooserParams?.createIntent()
                ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = when {
                        hasImageAccept && !hasVideoAccept && !hasAudioAccept -> "image/*"
                        hasVideoAccept && !hasImageAccept && !hasAudioAccept -> "video/*"
                        hasAudioAccept && !hasImageAccept && !hasVideoAccept -> "audio/*"
                        else -> "*/*"
                    }
                }
            ).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
            }

        // Cleared here so the URIs of an earlier chooser cannot become this chooser's fallback
        // result.
        pendingCapturedMediaUris = emptyList()
        val captureIntents = buildList {
            if (imageCaptureEnabled) {
                // Each createCaptureIntent call adds its URI to pendingCapturedMediaUris. When both
                // image and video capture are offered, the fallback result is the one the camera
                // wrote to.
                createCaptureIntent(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg")?.let(::add)
            }
            if (videoCaptureEnabled) {
                createCaptureIntent(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4")?.let(::add)
            }
            // The recorder intent carries no EXTRA_OUTPUT, so its result can only come back
            // through the result intent's data.
            if (audioCaptureEnabled) {
                add(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION))
            }
        }

        // The document picker is the chooser's main target, and the capture intents are offered as
        // extra entries beside it.
        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, documentIntent)
            putExtra(Intent.EXTRA_TITLE, "选择文件")
            if (captureIntents.isNotEmpty()) {
                putParcelableArrayListExtra(Intent.EXTRA_INITIAL_INTENTS, ArrayList(captureIntents))
            }
        }
    }

    /**
     * Returns null when the temp file cannot be created, and that capture option is then left out.
     * The FileProvider authority must match a provider the app declares, or getUriForFile throws,
     * and launchChooser's catch then answers null.
     */
    private fun createCaptureIntent(action: String, suffix: String): Intent? {
        val captureFile = runCatching {
            File.createTempFile("web_capture_", suffix, externalCacheDir ?: cacheDir)
        }.getOrNull() ?: return null

        val captureUri = FileProvider.getUriForFile(
            this,
            "com.jalverel.app.fileprovider",
            captureFile,
        )
        // URIs are appended in call order, image before video, which decides which URI is the
        // fallback when neither holds content.
        pendingCapturedMediaUris += captureUri

        // The grant flags let the camera app write to the provider URI.
        return Intent(action).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    /**
     * Order: the WebView parser, then multi-select clipData, then a single data URI. Last comes
     * the capture URI that holds content (else the last one), because a camera writing to
     * EXTRA_OUTPUT often returns no data. Null means nothing was chosen.
     */
    private fun extractChooserUris(data: Intent?): Array<Uri>? {
        // RESULT_OK is passed because the launcher calls this method only for an OK result.
        val parsed = WebChromeClient.FileChooserParams.parseResult(Activity.RESULT_OK, data)
        if (!parsed.isNullOrEmpty()) {
            return parsed
        }

        val clipData = data?.clipData
        // A multi-select result returns every item in clip order.
        if (clipData != null && clipData.itemCount > 0) {
            return Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
        }

        // A single picked document or a recording comes back as data.
        data?.data?.let { uri ->
            return arrayOf(uri)
        }

        (pendingCapturedMediaUris.firstOrNull(::hasCapturedContent) ?: pendingCapturedMediaUris.lastOrNull())?.let { uri ->
            return arrayOf(uri)
        }

        // Reached only when no capture intent was offered, so the page receives nothing.
        return null
    }

    /**
     * createTempFile leaves a zero-byte file, so a size above zero shows that the camera wrote to
     * it. A null cursor, no row or size 0 all give false.
     */
    private fun hasCapturedContent(uri: Uri): Boolean =
        contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { it.moveToFirst() && it.getLong(0) > 0 } == true

    /**
     * Compares against PERMISSION_GRANTED, so anything else counts as not granted.
     */
    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * apply() writes asynchronously. The in-memory value is visible to hasRequestedPermission at
     * once.
     */
    private fun markPermissionRequested(permission: String) {
        permissionPrefs.edit().putBoolean(permission, true).apply()
    }

    private fun hasRequestedPermission(permission: String): Boolean {
        return permissionPrefs.getBoolean(permission, false)
    }

    /**
     * Four outcomes: granted. Not granted and never requested gives notDetermined. Requested with
     * rationale available gives denied. Requested with no rationale gives permanentlyDenied, since
     * the system will no longer show the dialog.
     */
    private fun getPermissionStatus(permission: String): String {
        if (hasPermission(permission)) return "granted"
        if (!hasRequestedPermission(permission)) return "notDetermined"
        return if (shouldShowRequestPermissionRationale(permission)) "denied" else "permanentlyDenied"
    }

    /**
     * Shows a dialog only when at least one given permission is permanentlyDenied. The label
     * checks camera plus microphone first, so both denied gives "相机和麦克风", and only the microphone
     * gives "麦克风".
     */
    private fun maybeShowPermissionSettingsDialog(permissions: Array<String>) {
        if (permissions.isEmpty()) return
        val permanentlyDenied = permissions.filter { getPermissionStatus(it) == "permanentlyDenied" }
        if (permanentlyDenied.isEmpty()) return

        val permissionLabels = when {
            permanentlyDenied.contains(Manifest.permission.CAMERA) &&
                permanentlyDenied.contains(Manifest.permission.RECORD_AUDIO) -> "相机和麦克风"
            permanentlyDenied.contains(Manifest.permission.CAMERA) -> "相机"
            permanentlyDenied.contains(Manifest.permission.RECORD_AUDIO) -> "麦克风"
            permanentlyDenied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> "存储"
            else -> "相关"
        }

        AlertDialog.Builder(this)
            .setTitle("需要${permissionLabels}权限")
            .setMessage("当前${permissionLabels}权限已被拒绝且系统不会再次弹窗，请前往系统设置手动开启以正常使用相关功能。")
            .setNegativeButton("取消", null)
            .setPositiveButton("去设置") { _, _ ->
                openApplicationSettings()
            }
            .show()
    }

    /**
     * Opens this app's own details page in system settings through a package: URI.
     */
    private fun openApplicationSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    /**
     * Tries the wireless settings screen first and falls back to the main settings screen if that
     * launch throws.
     */
    fun openNetworkSettings() {
        val networkIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        runCatching {
            startActivity(networkIntent)
        }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * Case-insensitive aliases. "Camera" maps to CAMERA, and "microphone", "record" and "audio"
     * map to RECORD_AUDIO. Any other alias gives an empty list, which callers report as
     * unsupported.
     */
    private fun resolveBridgePermissions(permission: String): List<String> {
        return when (permission.lowercase()) {
            "camera" -> listOf(Manifest.permission.CAMERA)
            "microphone", "record", "audio" -> listOf(Manifest.permission.RECORD_AUDIO)
            else -> emptyList()
        }
    }

    /**
     * Runs onGranted at once when nothing is missing, which includes an empty permission list.
     * Otherwise it stores the callbacks, marks each permission as requested and launches the
     * dialog for the missing ones only.
     */
    private fun requestBridgePermissions(
        permissions: List<String>,
        onGranted: () -> Unit,
        onDenied: (Map<String, String>) -> Unit,
    ) {
        val missing = permissions.filterNot { hasPermission(it) }
        if (missing.isEmpty()) {
            onGranted()
            return
        }

        pendingBridgePermissionNames = missing.toTypedArray()
        pendingBridgePermissionAction = onGranted
        pendingBridgePermissionDeniedAction = onDenied
        missing.forEach(::markPermissionRequested)
        bridgePermissionLauncher.launch(missing.toTypedArray())
    }

    /**
     * Success means every returned value is true. The pending fields are read and cleared before
     * any callback runs, so a callback that starts a new bridge request keeps its own pending
     * state.
     */
    private val bridgePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result.values.all { it }
            val requestedPermissions = pendingBridgePermissionNames
            // Statuses are read after the dialog, so a refusal with "don't ask again" already
            // shows as permanentlyDenied.
            val statuses = requestedPermissions.associateWith(::getPermissionStatus)
            val action = pendingBridgePermissionAction
            val deniedAction = pendingBridgePermissionDeniedAction

            pendingBridgePermissionNames = emptyArray()
            pendingBridgePermissionAction = null
            pendingBridgePermissionDeniedAction = null

            if (granted) {
                action?.invoke()
            } else {
                maybeShowPermissionSettingsDialog(statuses.keys.toTypedArray())
                deniedAction?.invoke(statuses)
            }
        }

    /**
     * Puts audio in normal mode and unmutes the microphone before WebView capture starts. Failures
     * from the AudioManager are ignored.
     */
    private fun prepareAudioCaptureSession() {
        val audioManager = getSystemService(AudioManager::class.java) ?: return
        runCatching {
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isMicrophoneMute = false
        }
    }

    private fun logAudioCaptureDiagnostics(resources: Array<String>) {
        val audioManager = getSystemService(AudioManager::class.java) ?: return
        val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        inputDevices?.joinToString { device ->
            val typeName = audioDeviceTypeLabel(device.type)
            val productName = device.productName ?: "unknown"
            "type=$typeName,product=$productName,id=${device.id}"
        }
    }

    private fun isProbablyEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("sdk_gphone") ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MODEL.contains("sdk_gphone", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
            Build.BRAND.startsWith("generic") ||
            Build.DEVICE.startsWith("generic") ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)
    }

    /**
     * Known input types map to readable names. Any other type prints as its number.
     */
    private fun audioDeviceTypeLabel(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
            else -> type.toString()
        }
    }

    /**
     * Maps WebView resources to runtime permissions: audio needs RECORD_AUDIO, and video needs
     * CAMERA plus RECORD_AUDIO. For [VIDEO] the list is [CAMERA, RECORD_AUDIO]. A request that
     * needs none of these, or whose permissions are all held, is granted at once with every
     * requested resource.
     */
    fun handleWebPermissionRequest(request: PermissionRequest) {
        val resources = request.resources
        val needsAudio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val needsVideo = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        if (needsAudio || needsVideo) {
            prepareAudioCaptureSession()
            logAudioCaptureDiagnostics(resources)
        }
        val permissions = buildList {
            if (needsAudio) add(Manifest.permission.RECORD_AUDIO)
            if (needsVideo) {
                add(Manifest.permission.CAMERA)
                add(Manifest.permission.RECORD_AUDIO)
            }
        }.distinct()

        if (permissions.isEmpty()) {
            request.grant(resources)
            return
        }

        val missingPermissions = permissions.filterNot { hasPermission(it) }
        if (missingPermissions.isEmpty()) {
            request.grant(resources)
            return
        }

        // Only one request is kept. An earlier one still waiting is denied so the page gets an
        // answer.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = request
        pendingRequestedResources = resources
        pendingRuntimePermissionNames = missingPermissions.toTypedArray()
        missingPermissions.forEach(::markPermissionRequested)
        permissionLauncher.launch(missingPermissions.toTypedArray())
    }

    /**
     * Serves two flows that share one launcher: a WebView PermissionRequest and a deferred file
     * chooser. Either one or both may be pending when the result arrives.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result.values.all { it }
            // The web request gets all its resources or a deny, with nothing partial.
            val request = pendingPermissionRequest
            if (request != null) {
                if (granted) {
                    request.grant(pendingRequestedResources)
                } else {
                    request.deny()
                }
            }
            pendingPermissionRequest = null
            pendingRequestedResources = emptyArray()

            val pendingFileAction = pendingFileChooserAction
            pendingFileChooserAction = null
            // With every permission granted, the deferred chooser launches. With any refused, the
            // settings dialog may show and the waiting chooser is answered with null. A grant with
            // no chooser pending does nothing more here.
            if (granted && pendingFileAction != null) {
                pendingFileAction()
            } else if (!granted) {
                maybeShowPermissionSettingsDialog(pendingRuntimePermissionNames)
                pendingFileChooserCallback?.onReceiveValue(null)
                pendingFileChooserCallback = null
                pendingCapturedMediaUris = emptyList()
            }
            // Cleared last, because the denial branch above still needs these names for the
            // dialog.
            pendingRuntimePermissionNames = emptyArray()
        }

    /**
     * Returns early when no callback is waiting, for example after onDestroy answered it. The
     * callback is taken and cleared before URIs are extracted.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingFileChooserCallback ?: return@registerForActivityResult
            pendingFileChooserCallback = null
            // Any result code other than RESULT_OK answers the page with null. The capture URIs are
            // cleared either way.
            val resultUris = if (result.resultCode == Activity.RESULT_OK) {
                extractChooserUris(result.data)
            } else {
                null
            }
            pendingCapturedMediaUris = emptyList()
            callback.onReceiveValue(resultUris)
        }

    /**
     * Posted to the decor view, so it reads shouldShowStatusBar when it runs, not when it is
     * called. Both modes draw edge to edge with transparent bars. Web mode shows both bars with
     * icon colour from shouldUseDarkStatusBarIconsForWeb, and Unity mode hides the status bar with
     * swipe-to-reveal transient bars.
     */
    private fun applyStatusBarMode() {
        // 按当前承载内容在全屏与显示系统栏两种模式间切换。
        window.decorView.post {
            // Without an insets controller the whole pass is skipped, including the colour
            // changes.
            val insetsController = WindowCompat.getInsetsController(window, window.decorView) ?: return@post
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor = android.graphics.Color.TRANSPARENT
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 会在 3 按钮导航下给透明系统栏强制加一层半透明 contrast scrim。
                // 业务侧已经通过 isAppearanceLightNavigationBars 单独管理底部图标明暗，
                // 这里关闭系统自动 scrim，避免浅色页面区域吃到额外的导航栏蒙层。
                window.isStatusBarContrastEnforced = false
                window.isNavigationBarContrastEnforced = false
            }
            // Legacy systemUiVisibility flags are set next to the WindowInsetsController calls.
            // The layout flags keep content laid out behind the bars in both modes.
            if (shouldShowStatusBar) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                WindowCompat.setDecorFitsSystemWindows(window, false)
                insetsController.show(WindowInsetsCompat.Type.statusBars())
                insetsController.show(WindowInsetsCompat.Type.navigationBars())
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                insetsController.isAppearanceLightStatusBars = shouldUseDarkStatusBarIconsForWeb
                insetsController.isAppearanceLightNavigationBars = shouldUseDarkStatusBarIconsForWeb
            } else {
                // FLAG_FULLSCREEN and IMMERSIVE_STICKY hide the status bar on versions where only
                // the legacy flags apply. Only the status bar is hidden through the controller.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                WindowCompat.setDecorFitsSystemWindows(window, false)
                insetsController.hide(WindowInsetsCompat.Type.statusBars())
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.isAppearanceLightStatusBars = false
                insetsController.isAppearanceLightNavigationBars = false
            }
        }
    }

    /**
     * Does nothing when the wanted icon shade is already set. In Unity mode the value is only
     * stored, and showStatusBarForWebContent applies it later.
     */
    fun updateWebStatusBarAppearance(
        useDarkIcons: Boolean,
        backgroundColor: String? = null,
        luminance: Double? = null,
        reason: String = "网页背景变化",
    ) {
        if (shouldUseDarkStatusBarIconsForWeb == useDarkIcons) return
        shouldUseDarkStatusBarIconsForWeb = useDarkIcons
        if (shouldShowStatusBar) {
            applyStatusBarMode()
            reapplyWebStatusBarIfNeeded(reason)
        }
    }

    /**
     * In web mode, applyStatusBarMode runs again 0, 96 and 220 ms after scheduling. Each replay
     * first checks that the app is still in web mode.
     */
    private fun reapplyWebStatusBarIfNeeded(reason: String) {
        if (!shouldShowStatusBar) return
        scheduleStatusBarReplay(
            token = webStatusBarReplayToken,
            reason = reason,
            replayDelays = listOf(0L, 96L, 220L),
            shouldReplay = { shouldShowStatusBar },
            modeLabel = "网页",
        )
    }

    /**
     * Unity counterpart of the web replay. Each replay runs only while the status bar should stay
     * hidden.
     */
    private fun reapplyUnityStatusBarIfNeeded(reason: String) {
        if (shouldShowStatusBar) return
        scheduleStatusBarReplay(
            token = unityStatusBarReplayToken,
            reason = reason,
            replayDelays = listOf(0L, 96L, 220L),
            shouldReplay = { !shouldShowStatusBar },
            modeLabel = "Unity",
        )
    }

    /**
     * Earlier replays with the same token are cancelled first, so rapid switches do not pile up.
     * The times are based on uptimeMillis because postAtTime uses that clock: a base of 50 000
     * gives runs at 50 000, 50 096 and 50 220.
     */
    private fun scheduleStatusBarReplay(
        token: Any,
        reason: String,
        replayDelays: List<Long>,
        shouldReplay: () -> Boolean,
        modeLabel: String,
    ) {
        uiHandler.removeCallbacksAndMessages(token)
        val base = SystemClock.uptimeMillis()
        replayDelays.forEach { delay ->
            uiHandler.postAtTime(
                {
                    if (shouldReplay()) {
                        applyStatusBarMode()
                    }
                },
                token,
                base + delay,
            )
        }
    }

    /**
     * Handles the "app" module. Every action except __statusBarAppearance sends a callback, and
     * unknown actions get code -1.
     */
    private fun registerAppBridge() {
        bridgeManager.registerHandler("app") { message ->
            when (message.action) {
                "openUrl" -> {
                    // Any failure in starting the view intent, such as no app able to open the
                    // URL, turns into a -1 callback with the exception message.
                    val url = message.data["url"] as? String
                    if (!url.isNullOrBlank()) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                            bridgeManager.sendCallback(message)
                        } catch (e: Exception) {
                            bridgeManager.sendCallback(message, null, -1, "无法打开链接: ${e.message}")
                        }
                    } else {
                        bridgeManager.sendCallback(message, null, -1, "缺少 url 参数")
                    }
                }

                "getDeviceInfo" -> {
                    // Platform and version are fixed values, and sdkVersion and model come from
                    // Build.
                    val info = mapOf(
                        "platform" to "android",
                        "version" to "2.0",
                        "sdkVersion" to Build.VERSION.SDK_INT,
                        "model" to Build.MODEL,
                    )
                    bridgeManager.sendCallback(message, info)
                }

                "__statusBarAppearance" -> {
                    // Sent by STATUS_BAR_APPEARANCE_JS on load and on scroll. A missing darkIcons
                    // counts as false, and no callback is sent.
                    val useDarkIcons = message.data["darkIcons"] as? Boolean ?: false
                    val backgroundColor = message.data["backgroundColor"] as? String
                    val luminance = (message.data["luminance"] as? Number)?.toDouble()
                    updateWebStatusBarAppearance(
                        useDarkIcons = useDarkIcons,
                        backgroundColor = backgroundColor,
                        luminance = luminance,
                        reason = "网页顶部背景采样",
                    )
                }

                "setBackNavigationWhitelist" -> {
                    // paths may be a list, an array or a single string, and non-string elements
                    // are dropped. A missing value gives an empty list, which turns protection on
                    // but protects nothing. The callback echoes the normalized list.
                    val pathValues = when (val rawPaths = message.data["paths"]) {
                        is List<*> -> rawPaths.filterIsInstance<String>()
                        is Array<*> -> rawPaths.filterIsInstance<String>()
                        is String -> listOf(rawPaths)
                        else -> emptyList()
                    }
                    setWebBackNavigationWhitelist(pathValues)
                    bridgeManager.sendCallback(
                        message,
                        mapOf(
                            "enabled" to true,
                            "paths" to webBackNavigationWhitelist.orEmpty(),
                        ),
                    )
                }

                "clearBackNavigationWhitelist" -> {
                    // Turns protection off entirely (null), not just empties it.
                    setWebBackNavigationWhitelist(null)
                    bridgeManager.sendCallback(
                        message,
                        mapOf(
                            "enabled" to false,
                            "paths" to emptyList<String>(),
                        ),
                    )
                }

                else -> bridgeManager.sendCallback(message, null, -1, "未知操作: ${message.action}")
            }
        }
    }

    /**
     * Handles the "media" module: audio focus, permission status and requests, the app settings
     * page, and three save targets that share one save path.
     */
    private fun registerMediaBridge() {
        bridgeManager.registerHandler("media") { message ->
            when (message.action) {
                "prepareAudioPlayback" -> handlePrepareAudioPlayback(message)

                "getPermissionStatus" -> handleMediaPermissionStatus(message)

                "requestPermission" -> handleMediaPermissionRequest(message)

                "openAppSettings" -> {
                    openApplicationSettings()
                    bridgeManager.sendCallback(message)
                }

                "saveImage" -> handleMediaSave(message, MediaSaveTarget.IMAGE)

                "saveVideo" -> handleMediaSave(message, MediaSaveTarget.VIDEO)

                "saveFile" -> handleMediaSave(message, MediaSaveTarget.FILE)

                else -> bridgeManager.sendCallback(message, null, -1, "未知操作: ${message.action}")
            }
        }
    }

    /**
     * Requests transient focus with ducking and no focus listener. focusGranted is false when the
     * AudioManager is missing. autoplayRequiresGesture is false, matching the WebView setting
     * mediaPlaybackRequiresUserGesture = false in HybridHome.
     */
    private fun handlePrepareAudioPlayback(message: BridgeMessage) {
        val audioManager = getSystemService(AudioManager::class.java)
        val focusGranted = audioManager?.requestAudioFocus(
            null,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

        bridgeManager.sendCallback(
            message,
            mapOf(
                "platform" to "android",
                "autoplayRequiresGesture" to false,
                "audioFocusGranted" to focusGranted,
            ),
        )
    }

    /**
     * Precedence: unsupported, then granted when all are held, then any permanentlyDenied, then
     * any denied, else notDetermined. A "camera" alias asked before any request therefore reports
     * notDetermined.
     */
    private fun handleMediaPermissionStatus(message: BridgeMessage) {
        val permissionAlias = message.data["permission"] as? String
        if (permissionAlias.isNullOrBlank()) {
            bridgeManager.sendCallback(message, null, -1, "缺少 permission 参数")
            return
        }

        val permissions = resolveBridgePermissions(permissionAlias)
        val status = when {
            permissions.isEmpty() -> "unsupported"
            permissions.all(::hasPermission) -> "granted"
            permissions.any { getPermissionStatus(it) == "permanentlyDenied" } -> "permanentlyDenied"
            permissions.any { getPermissionStatus(it) == "denied" } -> "denied"
            else -> "notDetermined"
        }

        bridgeManager.sendCallback(
            message,
            mapOf(
                "permission" to permissionAlias,
                "status" to status,
                "granted" to (status == "granted"),
            ),
        )
    }

    /**
     * Unlike the status query, an unknown alias here is an error callback rather than
     * "unsupported".
     */
    private fun handleMediaPermissionRequest(message: BridgeMessage) {
        val permissionAlias = message.data["permission"] as? String
        if (permissionAlias.isNullOrBlank()) {
            bridgeManager.sendCallback(message, null, -1, "缺少 permission 参数")
            return
        }

        val permissions = resolveBridgePermissions(permissionAlias)
        if (permissions.isEmpty()) {
            bridgeManager.sendCallback(message, null, -1, "不支持的 permission: $permissionAlias")
            return
        }

        requestBridgePermissions(
            permissions = permissions,
            onGranted = {
                bridgeManager.sendCallback(
                    message,
                    mapOf(
                        "permission" to permissionAlias,
                        "status" to "granted",
                        "granted" to true,
                    ),
                )
            },
            onDenied = { statuses ->
                val status = when {
                    // Same precedence as the status query. The callback carries code -1 with the
                    // status attached, so the page can tell permanentlyDenied from a plain denial.
                    statuses.values.any { it == "permanentlyDenied" } -> "permanentlyDenied"
                    statuses.values.any { it == "denied" } -> "denied"
                    else -> "notDetermined"
                }
                bridgeManager.sendCallback(
                    message,
                    mapOf(
                        "permission" to permissionAlias,
                        "status" to status,
                        "granted" to false,
                    ),
                    -1,
                    "权限未授予",
                )
            },
        )
    }

    /**
     * Below Android Q the write permission is needed. From Q on the list is empty, so
     * requestBridgePermissions saves at once.
     */
    private fun handleMediaSave(message: BridgeMessage, target: MediaSaveTarget) {
        requestBridgePermissions(
            permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                emptyList()
            },
            onGranted = {
                performMediaSave(message, target)
            },
            onDenied = {
                bridgeManager.sendCallback(message, null, -1, "保存失败，缺少存储权限")
            },
        )
    }

    /**
     * Parameters are checked on the calling thread. The download or decode and the write run on a
     * "media-save" thread, and both success and failure callbacks are posted back through
     * uiHandler.
     */
    private fun performMediaSave(message: BridgeMessage, target: MediaSaveTarget) {
        val url = message.data["url"] as? String
        val base64Content = message.data["base64"] as? String
        val fileName = message.data["fileName"] as? String
        val mimeType = message.data["mimeType"] as? String

        if (url.isNullOrBlank() && base64Content.isNullOrBlank()) {
            bridgeManager.sendCallback(message, null, -1, "缺少 url 或 base64 参数")
            return
        }

        thread(name = "media-save") {
            try {
                val resolvedFileName = resolveSaveFileName(target, fileName, url, mimeType)
                val resolvedMimeType = resolveMimeType(resolvedFileName, mimeType, target)
                val savedUri = saveContentToSystem(
                    target = target,
                    fileName = resolvedFileName,
                    mimeType = resolvedMimeType,
                    url = url,
                    base64Content = base64Content,
                )
                uiHandler.post {
                    bridgeManager.sendCallback(
                        message,
                        mapOf(
                            "uri" to savedUri.toString(),
                            "fileName" to resolvedFileName,
                            "mimeType" to resolvedMimeType,
                        ),
                    )
                }
            } catch (error: Throwable) {
                Log.e("APP.HybridWebView", "保存内容失败: ${error.message}", error)
                uiHandler.post {
                    bridgeManager.sendCallback(message, null, -1, "保存失败: ${error.message ?: "未知错误"}")
                }
            }
        }
    }

    /**
     * Order: the given name, then the URL's last path segment, then a generated name.
     * "/files/photo.png?v=2" gives "photo.png". With no name or URL, an image with mimeType
     * "image/png" gets "image_<millis>.png", and an unknown type falls back to jpg, mp4 or bin.
     */
    private fun resolveSaveFileName(
        target: MediaSaveTarget,
        providedFileName: String?,
        url: String?,
        mimeType: String?,
    ): String {
        if (!providedFileName.isNullOrBlank()) return providedFileName

        val fromUrl = url?.toUri()?.lastPathSegment?.substringAfterLast('/')
        if (!fromUrl.isNullOrBlank()) return fromUrl

        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            ?: when (target) {
                MediaSaveTarget.IMAGE -> "jpg"
                MediaSaveTarget.VIDEO -> "mp4"
                MediaSaveTarget.FILE -> "bin"
            }
        return "${target.name.lowercase()}_${System.currentTimeMillis()}.$extension"
    }

    /**
     * Order: the given type, then a lookup by the lowercased extension, then the target default.
     * "clip.MP4" resolves to video/mp4, and "README" has no extension and falls back to the target
     * default.
     */
    private fun resolveMimeType(
        fileName: String,
        providedMimeType: String?,
        target: MediaSaveTarget,
    ): String {
        if (!providedMimeType.isNullOrBlank()) return providedMimeType

        val extension = fileName.substringAfterLast('.', "")
        val inferredMimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase())
        if (!inferredMimeType.isNullOrBlank()) return inferredMimeType

        return when (target) {
            MediaSaveTarget.IMAGE -> "image/jpeg"
            MediaSaveTarget.VIDEO -> "video/mp4"
            MediaSaveTarget.FILE -> "application/octet-stream"
        }
    }

    /**
     * From Android Q on, content goes through MediaStore. Below Q it goes to a file in the public
     * directory.
     */
    private fun saveContentToSystem(
        target: MediaSaveTarget,
        fileName: String,
        mimeType: String,
        url: String?,
        base64Content: String?,
    ): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveContentScopedStorage(target, fileName, mimeType, url, base64Content)
        } else {
            saveContentLegacyStorage(target, fileName, mimeType, url, base64Content)
        }
    }

    /**
     * The row is inserted with IS_PENDING=1 and cleared to 0 only after the bytes are written. Any
     * failure after the insert deletes the row and rethrows, and performMediaSave reports the
     * error.
     */
    private fun saveContentScopedStorage(
        target: MediaSaveTarget,
        fileName: String,
        mimeType: String,
        url: String?,
        base64Content: String?,
    ): Uri {
        val collectionUri = when (target) {
            MediaSaveTarget.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaSaveTarget.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaSaveTarget.FILE -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }

        val relativePath = when (target) {
            MediaSaveTarget.IMAGE -> Environment.DIRECTORY_PICTURES
            MediaSaveTarget.VIDEO -> Environment.DIRECTORY_MOVIES
            MediaSaveTarget.FILE -> Environment.DIRECTORY_DOWNLOADS
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val destinationUri = contentResolver.insert(collectionUri, values)
            ?: error("无法创建目标文件")

        try {
            // A null output stream is turned into an error, so it goes through the same
            // delete-and-rethrow path.
            contentResolver.openOutputStream(destinationUri)?.use { outputStream ->
                copySourceTo(outputStream, url, base64Content)
            } ?: error("无法打开目标输出流")

            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(destinationUri, values, null, null)
            return destinationUri
        } catch (error: Throwable) {
            contentResolver.delete(destinationUri, null, null)
            throw error
        }
    }

    /**
     * Writes into the public Pictures, Movies or Downloads directory and asks the media scanner to
     * index the file. It returns a file: URI, while the scoped path returns a content: URI.
     */
    private fun saveContentLegacyStorage(
        target: MediaSaveTarget,
        fileName: String,
        mimeType: String,
        url: String?,
        base64Content: String?,
    ): Uri {
        val relativePath = when (target) {
            MediaSaveTarget.IMAGE -> Environment.DIRECTORY_PICTURES
            MediaSaveTarget.VIDEO -> Environment.DIRECTORY_MOVIES
            MediaSaveTarget.FILE -> Environment.DIRECTORY_DOWNLOADS
        }

        val saveDirectory = Environment.getExternalStoragePublicDirectory(relativePath)
        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs()
        }

        // The name is first confined to the directory and then made unique, so a name that escapes
        // the directory fails before anything is written.
        val destinationFile = uniqueDestinationFile(resolveInsideDirectory(saveDirectory, fileName))
        destinationFile.outputStream().use { outputStream ->
            copySourceTo(outputStream, url, base64Content)
        }

        MediaScannerConnection.scanFile(
            this,
            arrayOf(destinationFile.absolutePath),
            arrayOf(mimeType),
            null,
        )
        return destinationFile.toUri()
    }

    /**
     * Compares canonical paths component by component. "../x.jpg" resolves outside and fails, and
     * "" resolves to the directory itself and fails. Because whole components are compared, a
     * sibling named "Pictures2" does not count as inside "Pictures".
     */
    private fun resolveInsideDirectory(directory: File, fileName: String): File {
        val baseDirectory = directory.canonicalFile
        val candidate = File(baseDirectory, fileName).canonicalFile
        if (candidate == baseDirectory || !candidate.startsWith(baseDirectory)) {
            error("无效的文件名: $fileName")
        }
        return candidate
    }

    /**
     * One renaming attempt: if "photo.jpg" exists, the result is "photo_<millis>.jpg", and
     * "README" becomes "README_<millis>". The new name is not checked again.
     */
    private fun uniqueDestinationFile(file: File): File {
        if (!file.exists()) return file
        val baseName = file.nameWithoutExtension
        val extension = file.extension
        val parent = file.parentFile
        val fallbackName = buildString {
            append(baseName)
            append('_')
            append(System.currentTimeMillis())
            if (extension.isNotBlank()) {
                append('.')
                append(extension)
            }
        }
        return File(parent, fallbackName)
    }

    /**
     * Base64 content wins when both sources are given. The URL is read with a 15 s connect and 30
     * s read timeout. An HTTP error status makes inputStream throw, and that fails the save.
     */
    private fun copySourceTo(outputStream: OutputStream, url: String?, base64Content: String?) {
        if (!base64Content.isNullOrBlank()) {
            val payload = decodeBase64Payload(base64Content)
            ByteArrayInputStream(payload).use { inputStream ->
                inputStream.copyTo(outputStream)
            }
            return
        }

        if (url.isNullOrBlank()) error("缺少内容来源")

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        try {
            connection.inputStream.use { inputStream ->
                inputStream.copyTo(outputStream)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Strips a data-URL header: "data:image/png;base64,<data>" becomes "<data>", and input without
     * "base64," is used whole. Base64.decode throws on bad input, and that error fails the save.
     */
    private fun decodeBase64Payload(payload: String): ByteArray {
        val cleanPayload = payload.substringAfter("base64,", payload)
        return Base64.decode(cleanPayload, Base64.DEFAULT)
    }

    /**
     * Answers everything still waiting: the web permission request is denied and the chooser gets
     * null. It then detaches the WebView and tears down the Unity runtime and IAP.
     */
    override fun onDestroy() {
        super.onDestroy()

        pendingPermissionRequest?.deny()
        pendingPermissionRequest = null
        pendingRequestedResources = emptyArray()
        pendingFileChooserAction = null
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = null
        pendingCapturedMediaUris = emptyList()
        bridgeManager.detachWebView()
        UnityRuntimeManager.onDestroy()
        iapManager?.destroy()
    }
}

/**
 * Used when the config gives no duration or one of zero or less. It only delays startup while
 * cached splash media is shown.
 */
private const val DEFAULT_SPLASH_DURATION_MS = 1500L

/** Makes page videos play inline, so no fullscreen system player covers the app. */
private const val VIDEO_OVERLAY_JS = """
(function() {
  document.querySelectorAll('video').forEach(function(video) {
    video.setAttribute('playsinline', '');
    video.setAttribute('webkit-playsinline', '');
  });
})();
"""

/** Logs uncaught page errors to the console, where HtmlWebChromeClient receives them. */
private const val DIAGNOSTICS_JS = """
window.addEventListener('error', function(event) {
  console.error('[diagnostics] ' + event.message);
});
"""

/**
 * Samples the background colour at the top of the page and posts it as the "app" bridge's
 * __statusBarAppearance message, so native code can pick dark or light status bar icons.
 */
private const val STATUS_BAR_APPEARANCE_JS = """
(function() {
  function sample() {
    var element = document.elementFromPoint(window.innerWidth / 2, 1);
    var color = 'rgb(255, 255, 255)';
    for (; element; element = element.parentElement) {
      var background = getComputedStyle(element).backgroundColor;
      if (background && background !== 'transparent' && !/,\s*0\)$/.test(background)) {
        color = background;
        break;
      }
    }
    var rgb = color.match(/\d+(\.\d+)?/g).map(Number);
    var luminance = (0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]) / 255;
    if (window.NativeBridge) {
      NativeBridge.postMessage(JSON.stringify({
        module: 'app',
        action: '__statusBarAppearance',
        data: { darkIcons: luminance > 0.5, backgroundColor: color, luminance: luminance }
      }));
    }
  }
  sample();
  window.addEventListener('scroll', sample, { passive: true });
})();
"""

/**
 * 混合容器界面：启动遮罩、隐私协议、网页 / Unity 主页与错误页。
 */
@Composable
fun HybridAppScreen(
    activity: MainActivity,
    bridgeManager: BridgeManager,
    startupSplashAsset: CachedSplashMediaAsset?,
) {
    val scope = rememberCoroutineScope()
    // Null until a config is applied. The privacy and content branches render nothing while it is
    // null.
    val configState = remember { mutableStateOf<AppConfig?>(null) }
    val splashAsset = remember { mutableStateOf(startupSplashAsset) }
    val splashDurationMs = remember { mutableLongStateOf(DEFAULT_SPLASH_DURATION_MS) }
    // The time the current splash media started showing. transitionFromStartup counts the
    // remaining minimum display time from it.
    val splashVisibleStartedAt = remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
    // Set back to false at the start of each content session by beginContentStartup, and set true
    // by the page, the Unity player or the first finished page.
    val isHomeContentReady = remember { mutableStateOf(false) }
    val isStartupOverlayVisible = remember { mutableStateOf(true) }
    val isWaitingForStartupNetwork = remember { mutableStateOf(false) }
    val appState = remember { mutableStateOf(AppState.STARTUP) }
    // Raised once per content start. HybridHome keys its WebView and Unity state on it, so each
    // session gets a fresh WebView.
    val contentStartupSession = remember { mutableIntStateOf(0) }
    val errorMessage = remember { mutableStateOf("") }
    // Key of the startup effect below. Reload raises it, which cancels any running startup and
    // starts a new one.
    val startupAttempt = remember { mutableIntStateOf(0) }
    // Rebuilt on each recomposition from the same remembered states, so it always writes to the
    // current ones.
    val errorTransition = HybridAppScreenErrorTransition(
        errorMessage, splashAsset, splashVisibleStartedAt, splashDurationMs, isStartupOverlayVisible, appState,
    )

    LaunchedEffect(startupAttempt.intValue) {
        val cachedConfig = ConfigManager.loadCachedConfig()
        if (cachedConfig != null) {
            // A cached config starts at once; the remote one is fetched in the background.
            launch {
                HybridAppScreenConfigRefresh(configState, splashAsset, splashDurationMs, splashVisibleStartedAt).invoke()
            }
            HybridAppScreenConfigStartup(
                configState, splashAsset, splashDurationMs, splashVisibleStartedAt, isHomeContentReady,
                isStartupOverlayVisible, isWaitingForStartupNetwork, appState, contentStartupSession,
            )(cachedConfig)
        } else {
            // Shows the waiting-for-network text on the overlay before the loader suspends for
            // connectivity.
            isWaitingForStartupNetwork.value = !NetworkMonitor.isNetworkAvailable()
            HybridAppScreenLoadConfigLauncher(
                configState, splashAsset, splashDurationMs, splashVisibleStartedAt, isHomeContentReady,
                isStartupOverlayVisible, isWaitingForStartupNetwork, appState, contentStartupSession, errorMessage,
            )(this)
        }
    }

    // The home is ready when its first page finishes or the page / Unity reports ready; an error
    // reported before that keeps the error screen.
    LaunchedEffect(isHomeContentReady.value) {
        // Keyed on the flag's value. beginContentStartup sets it to false before each session, so
        // the next true starts this effect again.
        if (isHomeContentReady.value && errorMessage.value.isEmpty()) {
            transitionFromStartup(
                splashAsset, splashVisibleStartedAt, splashDurationMs, isStartupOverlayVisible, appState, AppState.CONTENT,
            )
        }
    }

    DisposableEffect(bridgeManager) {
        // Each listener only acts for its own home type. A web ready signal on a Unity home is
        // ignored, and the reverse also holds.
        val webReadyListener = { if (configState.value?.homeType != "unity") isHomeContentReady.value = true }
        val unityReadyListener = { if (configState.value?.homeType == "unity") isHomeContentReady.value = true }
        bridgeManager.addWebContentReadyListener(webReadyListener)
        bridgeManager.addUnityReadyListener(unityReadyListener)
        // The same listener references are handed to ReadyListenersDisposable, which runs when the
        // effect leaves.
        ReadyListenersDisposable(bridgeManager, webReadyListener, unityReadyListener)
    }

    // The overlay is composed after the state content, so it draws on top of it until hidden.
    Box(modifier = Modifier.fillMaxSize()) {
        val config = configState.value
        when (appState.value) {
            AppState.PRIVACY -> if (config != null) {
                // Accepting records consent and then starts a content session from this screen's
                // scope.
                PrivacyScreen(activity, config) {
                    PrivacyManager.accept()
                    scope.launch {
                        HybridAppScreenContentStart(
                            configState, splashAsset, splashDurationMs, splashVisibleStartedAt, isHomeContentReady,
                            isStartupOverlayVisible, isWaitingForStartupNetwork, appState, contentStartupSession,
                        ).invoke(config)
                    }
                }
            }

            AppState.CONTENT -> if (config != null) {
                HybridHome(
                    activity = activity,
                    bridgeManager = bridgeManager,
                    config = config,
                    session = contentStartupSession.intValue,
                    onHomeReady = { isHomeContentReady.value = true },
                    onError = { message ->
                        scope.launch(start = CoroutineStart.UNDISPATCHED) { errorTransition(message) }
                    },
                )
            }

            // Reload clears the error, shows the overlay again with a fresh start time and raises
            // startupAttempt, which starts the startup effect again.
            AppState.ERROR -> ErrorScreen(
                message = errorMessage.value,
                onOpenSettings = activity::openNetworkSettings,
                onReload = {
                    errorMessage.value = ""
                    isStartupOverlayVisible.value = true
                    splashVisibleStartedAt.longValue = SystemClock.uptimeMillis()
                    appState.value = AppState.STARTUP
                    startupAttempt.intValue += 1
                },
            )

            else -> Unit
        }
        if (isStartupOverlayVisible.value) {
            StartupOverlay(splashAsset.value, isWaitingForStartupNetwork.value)
        }
    }
}

/**
 * The home of one content startup session: the H5 WebView, with the Unity player shown over it
 * when the config's homeType is "unity" or the page opens a scene.
 */
@Composable
private fun HybridHome(
    activity: MainActivity,
    bridgeManager: BridgeManager,
    config: AppConfig,
    session: Int,
    onHomeReady: () -> Unit,
    onError: (String) -> Unit,
) {
    // Density converts physical pixel insets into CSS pixels for syncSafeArea.
    val density = LocalDensity.current.density
    // A new WebView is built per content session, with JavaScript, DOM storage and autoplay
    // without a user gesture turned on.
    val webView = remember(session) {
        WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
        }
    }
    // These states are keyed on the WebView, so they start fresh with each new one.
    val isLoading = remember(webView) { mutableStateOf(true) }
    val canGoBack = remember(webView) { mutableStateOf(false) }
    val hasReportedFirstPageReady = remember(webView) { mutableStateOf(false) }
    val lastSafeAreaSignature = remember(webView) { mutableStateOf("") }
    val isUnityHome = config.homeType == "unity"
    // Unity visibility is reset per session. A new session starts in the web view unless the home
    // type reopens Unity.
    var isUnityShown by remember(session) { mutableStateOf(false) }

    // Prepares the runtime before opening the scene, then switches the bars to Unity mode.
    val showUnity: (String, Map<String, Any>) -> Unit = { scene, params ->
        UnityRuntimeManager.prepare(activity)
        UnityRuntimeManager.openScene(scene, params)
        isUnityShown = true
        activity.hideStatusBarForUnity()
    }
    // Hides the player and goes back to web bars. A message whose action is "navigate" and that
    // carries a url also loads that URL in the WebView.
    val returnToWeb: (BridgeMessage?) -> Unit = { message ->
        UnityRuntimeManager.setVisible(false)
        isUnityShown = false
        activity.showStatusBarForWebContent()
        if (message?.action == "navigate") {
            (message.data["url"] as? String)?.let(webView::loadUrl)
        }
    }

    // Attaches the bridge and clients when a WebView is created. The insets listener passes the
    // insets on unconsumed. On disposal the bridge is detached and the WebView destroyed.
    DisposableEffect(webView) {
        bridgeManager.attachWebView(webView)
        webView.webChromeClient = HtmlWebChromeClient(webView, activity)
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            syncSafeArea(density, lastSafeAreaSignature, webView, insets, force = false)
            insets
        }
        onDispose {
            bridgeManager.detachWebView()
            webView.destroy()
        }
    }

    val isForegroundVisible = !isUnityShown
    DisposableEffect(webView, isForegroundVisible) {
        // The client is rebuilt whenever Unity covers or uncovers the page. It replaces the
        // earlier one, so disposal has nothing to undo. On a Unity home, onFirstPageReady is null,
        // so a page load does not mark the home ready.
        webView.webViewClient = HybridWebViewClient(
            hostActivity = activity,
            isForegroundVisible = isForegroundVisible,
            videoOverlayJS = VIDEO_OVERLAY_JS,
            diagnosticsJS = DIAGNOSTICS_JS,
            statusBarAppearanceJS = STATUS_BAR_APPEARANCE_JS,
            density = density,
            lastSafeAreaSignature = lastSafeAreaSignature,
            webView = webView,
            bridgeManager = bridgeManager,
            onFirstPageReady = if (isUnityHome) null else onHomeReady,
            isLoadingState = isLoading,
            canGoBackState = canGoBack,
            hasReportedFirstPageReadyState = hasReportedFirstPageReady,
            onError = onError,
        )
        onDispose { }
    }

    DisposableEffect(webView) {
        // Unity's request to go back to the page runs returnToWeb. UnityReturnListenerDisposable
        // receives the same reference.
        val unityReturnListener: (BridgeMessage) -> Unit = returnToWeb
        bridgeManager.addUnityReturnListener(unityReturnListener)
        UnityReturnListenerDisposable(bridgeManager, unityReturnListener)
    }

    DisposableEffect(webView) {
        // Page messages arrive on the WebView's bridge thread; the player is driven on the UI thread.
        bridgeManager.registerHandler("unity") { message ->
            activity.runOnUiThread {
                // openScene uses the config's scene when none is given. A non-map params value
                // becomes empty. Every other action is passed on to Unity unchanged.
                if (message.action == "openScene") {
                    @Suppress("UNCHECKED_CAST")
                    val params = message.data["params"] as? Map<String, Any> ?: emptyMap()
                    showUnity(message.data["scene"] as? String ?: config.unityScene, params)
                    bridgeManager.sendCallback(message)
                } else {
                    bridgeManager.sendToUnity(message)
                }
            }
        }
        UnityHandlerDisposable(bridgeManager)
    }

    // The route from the latest handled link. Its targetUrl takes priority over the config's
    // htmlUrl.
    val route = AppLinkManager.currentRoute
    LaunchedEffect(webView, route) {
        val targetUrl = route?.targetUrl ?: config.htmlUrl
        // A blank URL loads nothing, so the WebView stays empty.
        if (targetUrl.isNotBlank()) webView.loadUrl(targetUrl)
    }

    LaunchedEffect(session) {
        // A Unity home opens its configured scene as soon as the session starts.
        if (isUnityHome) showUnity(config.unityScene, config.unityParams)
        // A player kept from an earlier session has reported ready already and sends no new ready.
        if (isUnityHome && bridgeManager.isUnityReady) onHomeReady()
    }

    // Checked in order: a shown Unity home exits on a double press, and a Unity scene over the
    // page returns to it. A protected route also exits on a double press, and otherwise the
    // WebView goes back when it has history or the app exits on a double press.
    BackHandler {
        val url = webView.url
        when {
            isUnityShown && isUnityHome -> {
                activity.logBackPressAction("doubleBackToExit", "unity home")
                activity.handleDoubleBackToExit()
            }

            isUnityShown -> {
                activity.logBackPressAction("returnToWeb")
                returnToWeb(null)
            }

            activity.isCurrentWebRouteProtected(url) -> {
                activity.logBackPressAction("doubleBackToExit", "protected route $url")
                activity.handleDoubleBackToExit()
            }

            webView.canGoBack() -> {
                activity.logBackPressAction("goBack", url)
                webView.goBack()
            }

            else -> {
                activity.logBackPressAction("doubleBackToExit", url)
                activity.handleDoubleBackToExit()
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Keyed on the WebView, so a new session swaps in the new view instead of reusing the old
        // one.
        key(webView) {
            AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        }
        val playerView = UnityRuntimeManager.getPlayerView()
        if (isUnityShown && playerView != null) {
            // The player view is removed from any earlier parent before it is added here, because
            // a view can have only one parent.
            AndroidView(
                factory = { playerView.also { (it.parent as? ViewGroup)?.removeView(it) } },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Gives the page the system bars' and display cutout's insets in CSS px as --safe-area-inset-*
 * variables; skipped when they have not changed since the last call, unless [force].
 */
fun syncSafeArea(
    density: Float,
    lastSafeAreaSignature: MutableState<String>,
    webView: WebView,
    insets: WindowInsetsCompat?,
    force: Boolean,
) {
    // Takes the larger combined area of the system bars and the display cutout. Null insets give
    // zero on every edge.
    val safeArea = insets?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
    // Pixels are divided by density. At density 3.0, a 120 px top inset becomes 40.0, and the
    // signature is "40.0,0.0,0.0,0.0".
    val edges = listOf("top" to safeArea?.top, "right" to safeArea?.right, "bottom" to safeArea?.bottom, "left" to safeArea?.left)
        .map { (edge, px) -> edge to (px ?: 0) / density }
    val signature = edges.joinToString(",") { (_, value) -> value.toString() }
    if (!force && signature == lastSafeAreaSignature.value) return
    lastSafeAreaSignature.value = signature
    // Builds one setProperty call per edge, such as "--safe-area-inset-top" set to "40.0px". After
    // setting them, the script fires a "safeareachange" event on window.
    val setters = edges.joinToString("") { (edge, value) -> "s.setProperty('--safe-area-inset-$edge','${value}px');" }
    webView.evaluateJavascript(
        "(function(){var s=document.documentElement.style;$setters" +
            "window.dispatchEvent(new Event('safeareachange'));})()",
        null,
    )
}

/** Waits for NetworkMonitor when offline, then fetches the config (or its cache). */
suspend fun loadConfig(
    onConfigLoaded: suspend (AppConfig) -> Unit,
    onConfigUnavailable: suspend (String) -> Unit,
) {
    if (!NetworkMonitor.isNetworkAvailable()) {
        // Suspends while offline until NetworkMonitor.isAvailable emits a value that the predicate
        // accepts.
        NetworkMonitor.isAvailable.first(HybridAppScreenFlagLambda()::invoke)
    }
    // A failure without a message is reported with a default message.
    ConfigManager.fetchConfig().fold(
        onSuccess = { onConfigLoaded(it) },
        onFailure = { onConfigUnavailable(it.message ?: "获取配置失败") },
    )
}

/**
 * Applies a config: privacy first when it is not yet accepted, otherwise the home of a new content
 * session, which ends the startup overlay once it reports ready.
 */
suspend fun beginContentStartup(
    configState: MutableState<AppConfig?>,
    splashAsset: MutableState<CachedSplashMediaAsset?>,
    splashDurationMs: MutableLongState,
    splashVisibleStartedAt: MutableLongState,
    isHomeContentReady: MutableState<Boolean>,
    isStartupOverlayVisible: MutableState<Boolean>,
    isWaitingForStartupNetwork: MutableState<Boolean>,
    appState: MutableState<AppState>,
    contentStartupSession: MutableIntState,
    config: AppConfig,
) {
    // The config is stored and the network wait is cleared before the splash settings are taken
    // from it.
    configState.value = config
    isWaitingForStartupNetwork.value = false
    applySplashConfig(splashAsset, splashDurationMs, splashVisibleStartedAt, config)
    // Without accepted privacy, startup moves to the privacy screen and no content session starts.
    // Accepting later starts one.
    if (!PrivacyManager.isAccepted()) {
        transitionFromStartup(
            splashAsset, splashVisibleStartedAt, splashDurationMs, isStartupOverlayVisible, appState, AppState.PRIVACY,
        )
        return
    }
    isHomeContentReady.value = false
    // Raising the session makes HybridHome build a new WebView. The readiness flag was reset
    // first, so readiness reported by the old session does not count.
    contentStartupSession.intValue += 1
    appState.value = AppState.CONTENT
}

/**
 * Hides the overlay and shows the error at once, without waiting for the splash minimum that
 * transitionFromStartup keeps.
 */
fun showErrorState(
    errorMessage: MutableState<String>,
    isStartupOverlayVisible: MutableState<Boolean>,
    isWaitingForStartupNetwork: MutableState<Boolean>,
    appState: MutableState<AppState>,
    message: String,
) {
    errorMessage.value = message
    isWaitingForStartupNetwork.value = false
    isStartupOverlayVisible.value = false
    appState.value = AppState.ERROR
}

/**
 * Moves to [newState] and ends the startup overlay, once cached splash media has been shown for
 * its duration (the default splash has no minimum).
 */
suspend fun transitionFromStartup(
    splashAsset: MutableState<CachedSplashMediaAsset?>,
    splashVisibleStartedAt: MutableLongState,
    splashDurationMs: MutableLongState,
    isStartupOverlayVisible: MutableState<Boolean>,
    appState: MutableState<AppState>,
    newState: AppState,
) {
    // Waits only while cached splash media is on screen. With a start at 10 000 ms, 1500 ms
    // duration and now 10 900, it waits 600 ms. The default splash moves on at once.
    if (isStartupOverlayVisible.value && splashAsset.value != null) {
        val remaining = splashVisibleStartedAt.longValue + splashDurationMs.longValue - SystemClock.uptimeMillis()
        if (remaining > 0) delay(remaining)
    }
    isStartupOverlayVisible.value = false
    appState.value = newState
}

/**
 * Takes the splash duration from the config, and the cached media for the config's splash URL;
 * a newly shown asset starts its duration now.
 */
fun applySplashConfig(
    splashAssetState: MutableState<CachedSplashMediaAsset?>,
    splashDurationMsState: MutableLongState,
    splashVisibleStartedAtState: MutableLongState,
    config: AppConfig,
) {
    // A duration of zero or less, or a missing one, falls back to the default.
    splashDurationMsState.longValue = config.splashDurationMs?.takeIf { it > 0 } ?: DEFAULT_SPLASH_DURATION_MS
    // Cached media is used only when it was fetched for the URL this config names. Otherwise the
    // default splash is used.
    val asset = SplashMediaCacheManager.loadCachedAsset()?.takeIf { it.sourceUrl == config.splashMediaUrl }
    // The timer restarts only when a different asset starts showing, so re-applying the same
    // config does not lengthen the splash.
    if (asset != splashAssetState.value) {
        splashAssetState.value = asset
        splashVisibleStartedAtState.longValue = SystemClock.uptimeMillis()
    }
}

/**
 * Draws the startup overlay: the default splash, a still image, an animated GIF through Glide or a
 * video. Text at the bottom is added while startup waits for the network.
 */
@Composable
private fun StartupOverlay(asset: CachedSplashMediaAsset?, isWaitingForNetwork: Boolean) {
    Box(modifier = Modifier.fillMaxSize().background(Color.White).testTag("StartupOverlay")) {
        when (asset?.mediaType) {
            null -> ComposableSingletonsMainActivity.defaultStaticSplash()
            SplashMediaType.IMAGE -> AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // BitmapFactory returns null for an unreadable file, and the view then
                        // stays blank over the white background.
                        setImageBitmap(BitmapFactory.decodeFile(asset.localPath))
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            SplashMediaType.GIF -> AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        Glide.with(this).asGif().load(File(asset.localPath))
                            .listener(NativeSplashGifListener(this)).into(this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            SplashMediaType.VIDEO -> NativeSplashVideo(asset)
        }
        if (isWaitingForNetwork) {
            Text("等待网络连接…", modifier = Modifier.align(Alignment.BottomCenter).padding(48.dp))
        }
    }
}

/**
 * Plays the cached splash video into a SurfaceView. One player is built per local path, and its
 * disposal goes to NativeSplashVideoDisposable.
 */
@Composable
private fun NativeSplashVideo(asset: CachedSplashMediaAsset) {
    val context = LocalContext.current
    val exoPlayer = remember(asset.localPath) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(asset.fileUri))
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(exoPlayer) { NativeSplashVideoDisposable(exoPlayer) }
    AndroidView(
        factory = { viewContext -> SurfaceView(viewContext).also(exoPlayer::setVideoSurfaceView) },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * White full-screen splash with the centred brand mark, used when no cached media applies.
 */
@Composable
fun DefaultStaticSplash() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White).testTag("DefaultStaticSplash"),
        content = ComposableSingletonsMainActivity.centeredBrandLogo,
    )
}

/** Placeholder brand mark: one solid rounded shape in the brand colour. */
@Composable
fun BrandLogoMark(width: Dp, height: Dp) {
    Box(modifier = Modifier.size(width, height).background(Color(0xFF3F51B5), RoundedCornerShape(24.dp)))
}

/**
 * Loads the policy HTML for the config's URL and shows it in a WebView, or shows the load error's
 * message. Exit finishes the Activity, and agree runs onAccept.
 */
@Composable
private fun PrivacyScreen(activity: MainActivity, config: AppConfig, onAccept: () -> Unit) {
    var policyHtml by remember { mutableStateOf<String?>(null) }
    var policyError by remember { mutableStateOf("") }
    LaunchedEffect(config.privacyPolicyUrl) {
        ConfigManager.loadPrivacyPolicyHtml(config.privacyPolicyUrl)
            .onSuccess { policyHtml = it }
            .onFailure { policyError = it.message.orEmpty() }
    }
    Column(modifier = Modifier.fillMaxSize().background(Color.White).systemBarsPadding().padding(16.dp)) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val html = policyHtml
            if (html != null) {
                AndroidView(
                    factory = { context -> WebView(context).apply { webViewClient = PrivacyWebViewClient(context) } },
                    update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text(policyError)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(
                onClick = { activity.finish() },
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsMainActivity.exitAppLabel,
            )
            Button(
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsMainActivity.agreeAndContinueLabel,
            )
        }
    }
}

/**
 * Shows the error text with buttons to open network settings and to start loading again.
 */
@Composable
private fun ErrorScreen(message: String, onOpenSettings: () -> Unit, onReload: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onOpenSettings, content = ComposableSingletonsMainActivity.openSettingsLabel)
            Button(onClick = onReload, content = ComposableSingletonsMainActivity.reloadLabel)
        }
    }
}
