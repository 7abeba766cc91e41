/*
 * Routes JSON messages between a WebView page, a Unity instance and native handlers registered per
 * module. Incoming text from JS or Unity is decoded with Gson into a BridgeMessage and dispatched
 * by type, module and action. Outgoing messages reach JS as Base64 through evaluateJavascript, or
 * reach Unity through a sender supplied by the caller. Each side buffers messages until it is
 * usable: the WebView after webViewDidFinishNavigation, and Unity once a sender is attached and
 * Unity has sent unity/ready. Each "call" gets a UUID, and its callback is kept until a "callback"
 * message with that id arrives.
 */
package com.jalverel.app.manager

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson
import com.jalverel.app.model.BridgeMessage
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * [BridgeManager] 是 WebView、Unity 和原生 Handler 之间的通信中心。
 * 它处理消息的序列化、反序列化、队列管理和路由。
 */
class BridgeManager {
    /**
     * One Gson instance both decodes incoming messages and encodes outgoing ones.
     */
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper()) // 用于在主线程上执行回调

    companion object {
        private const val TAG = "APP.BridgeManager"

        // 单例实例
        val instance = BridgeManager()

        // The property instance already produces a Java getter named getInstance(), so Java
        // callers reach this function as sharedInstance().
        @JvmName("sharedInstance")
        fun getInstance(): BridgeManager = instance
    }

    // --- 消息队列 ---
    private val pendingWebMessages = mutableListOf<BridgeMessage>()
    /**
     * Holds Unity-bound messages until a sender is attached and Unity is ready. detachUnity clears
     * it.
     */
    private val pendingUnityMessages = mutableListOf<BridgeMessage>()
    /**
     * Linked sets keep registration order and ignore a second add of the same lambda. Each set is
     * guarded by synchronizing on itself.
     */
    private val webContentReadyListeners = linkedSetOf<() -> Unit>()
    private val unityReadyListeners = linkedSetOf<() -> Unit>()
    /**
     * Stays false until webViewDidFinishNavigation, and every attach or detach resets it, so a
     * newly attached page must finish loading before anything is delivered.
     */
    private var isWebViewReady = false
    /**
     * Only a unity/ready message sets this, and detachUnity clears it.
     */
    var isUnityReady = false
        private set

    // --- Handler 注册表 ---
    // 将模块名映射到处理该模块消息的函数
    private val handlers = ConcurrentHashMap<String, (BridgeMessage) -> Unit>()

    // --- 回调处理 ---
    // 存储已发送 "call" 类型消息的回调，按 ID 索引
    private val pendingCallbacks = ConcurrentHashMap<String, (BridgeMessage) -> Unit>()

    // --- Handler 注册 ---
    /**
     * 注册模块的处理函数。
     * 每次收到该模块的消息时，处理函数将被调用。
     */
    fun registerHandler(module: String, handler: (BridgeMessage) -> Unit) {
        // Each module has one handler, so registering again replaces the previous one.
        handlers[module] = handler
    }

    /**
     * 移除模块的处理函数。
     */
    fun unregisterHandler(module: String) {
        handlers.remove(module)
    }

    /**
     * 提供正在使用的 WebView 引用，以便 Bridge 注入 `NativeBridge`。
     */
    fun attachWebView(webView: WebView) {
        // Reattaching resets readiness. Messages already queued wait for the next
        // webViewDidFinishNavigation.
        this.webView = webView
        isWebViewReady = false
        webView.addJavascriptInterface(JSBridgeInterface(this), "NativeBridge")
    }

    /**
     * 分离当前 WebView。
     */
    fun detachWebView() {
        // Queued web messages are kept for whichever WebView is attached next.
        webView?.removeJavascriptInterface("NativeBridge")
        webView = null
        isWebViewReady = false
    }

    /**
     * WebView 完成加载后调用，标记就绪并发送此前排队的消息。
     */
    fun webViewDidFinishNavigation() {
        // Flushing does nothing unless a WebView is attached, so call this only after
        // attachWebView.
        isWebViewReady = true
        flushPendingWebMessages()
    }

    fun addWebContentReadyListener(listener: () -> Unit) {
        synchronized(webContentReadyListeners) { webContentReadyListeners += listener }
    }

    fun removeWebContentReadyListener(listener: () -> Unit) {
        synchronized(webContentReadyListeners) { webContentReadyListeners -= listener }
    }

    // --- Unity 桥接 ---
    /**
     * 提供一个发送消息到 Unity 的回调.
     */
    private var unityMessageSender: ((String) -> Unit)? = null

    /**
     * 附加一个在无需启动 Activity 的情况下向已打开的 Unity 实例发送 JSON 消息的回调。
     */
    fun attachUnity(sender: (String) -> Unit) {
        // Attaching a sender alone does not open the queue. Until unity/ready arrives, only
        // openScene messages go straight through.
        unityMessageSender = sender
        // Unity 已先行就绪时，附加发送器后立即刷新队列
        if (isUnityReady) {
            flushPendingUnityMessages()
        }
    }

    /**
     * 当 Unity 不再需要从 Bridge 接收消息时调用。
     */
    fun detachUnity() {
        // Queued Unity messages are dropped, and Unity must announce readiness again.
        unityMessageSender = null
        isUnityReady = false
        synchronized(pendingUnityMessages) {
            pendingUnityMessages.clear()
        }
    }

    fun addUnityReadyListener(listener: () -> Unit) {
        synchronized(unityReadyListeners) { unityReadyListeners += listener }
    }

    fun removeUnityReadyListener(listener: () -> Unit) {
        synchronized(unityReadyListeners) { unityReadyListeners -= listener }
    }

    /**
     * 处理来自 JavaScript 的消息.
     */
    fun onJSMessage(json: String) {
        // Malformed JSON and exceptions thrown by handlers are caught and logged, and the message
        // is dropped.
        try {
            val message = gson.fromJson(json, BridgeMessage::class.java)
            // JS → 原生

            when {
                // Callbacks are checked first, so a reply for any module reaches its stored
                // callback. remove ensures it runs at most once, and an unknown id is ignored.
                message.type == "callback" -> {
                    // 处理来自 JS 端的回调
                    pendingCallbacks.remove(message.id)?.invoke(message)
                }
                // This only notifies listeners. It neither sets isWebViewReady nor flushes the web
                // queue.
                message.module == "webview" && message.action == "ready" -> {
                    notifyWebContentReady()
                }
                // openScene always goes to the handler registered for "unity", even when a sender
                // is attached. Without that handler, the message is dropped.
                message.module == "unity" && message.action == "openScene" -> {
                    // 交由特定处理器处理 openScene 动作，而非统一转发给 Unity
                    handlers[message.module]?.invoke(message)
                }
                // Without a sender, other "unity" messages fall through to the handler registered
                // for "unity".
                message.module == "unity" && unityMessageSender != null -> {
                    // 转发给 Unity
                    sendToUnity(message)
                }
                else -> {
                    // 查找对应的处理器
                    handlers[message.module]?.invoke(message)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理 JS 消息失败", e)
        }
    }

    /**
     * 处理来自 Unity 的消息.
     */
    fun onUnityMessage(json: String) {
        try {
            val message = gson.fromJson(json, BridgeMessage::class.java)
            // Unity → 原生

            when {
                // The ready check comes before the callback check. The queue is flushed
                // synchronously before the listeners are posted, so listeners run after the queued
                // messages have been sent.
                message.module == "unity" && message.action == "ready" -> {
                    isUnityReady = true
                    flushPendingUnityMessages()
                    notifyUnityReady()
                }
                message.type == "callback" -> {
                    // 处理来自 Unity 端的回调
                    pendingCallbacks.remove(message.id)?.invoke(message)
                }
                message.module == "webview" -> {
                    // back/close/navigate 交给返回监听器处理，其余动作转发给 JS
                    when (message.action) {
                        "back", "close", "navigate" -> {
                            // Return actions run on the main thread for every listener, whatever
                            // thread delivered the message.
                            mainHandler.post {
                                unityReturnListeners.forEach { it.invoke(message) }
                            }
                        }
                        else -> sendToJS(message)
                    }
                }
                else -> {
                    // 查找对应的处理器
                    handlers[message.module]?.invoke(message)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理 Unity 消息失败", e)
        }
    }

    /**
     * This is a plain list, so a listener added twice is invoked twice.
     */
    private val unityReturnListeners = mutableListOf<(BridgeMessage) -> Unit>()

    fun addUnityReturnListener(listener: (BridgeMessage) -> Unit) {
        unityReturnListeners += listener
    }

    fun removeUnityReturnListener(listener: (BridgeMessage) -> Unit) {
        unityReturnListeners -= listener
    }

    private fun notifyWebContentReady() {
        // Listeners are copied under the lock, so adding or removing one during dispatch does not
        // change the current round.
        val listeners = synchronized(webContentReadyListeners) { webContentReadyListeners.toList() }
        mainHandler.post {
            listeners.forEach { it.invoke() }
        }
    }

    private fun notifyUnityReady() {
        val listeners = synchronized(unityReadyListeners) { unityReadyListeners.toList() }
        mainHandler.post {
            listeners.forEach { it.invoke() }
        }
    }

    // --- WebView / JS 桥接 ---
    private var webView: WebView? = null

    /**
     * 将消息发送到 JavaScript。
     */
    fun sendToJS(message: BridgeMessage) {
        val json = gson.toJson(message)
        // NO_WRAP Base64 produces one line using only letters, digits, "+", "/" and "=". It can
        // therefore sit inside the single-quoted JS literal without escaping.
        val encoded = Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val web = webView
        // The local copy of webView keeps the posted block from seeing a null after a concurrent
        // detach.
        if (web != null && isWebViewReady) {
            mainHandler.post {
                // The window.HybridBridge guard makes the script do nothing instead of throwing
                // when the page has not defined the bridge.
                web.evaluateJavascript("javascript:window.HybridBridge && window.HybridBridge._onNativeBase64('$encoded')", null)
            }
            return
        }
        // Messages are queued in call order and flushed by webViewDidFinishNavigation.
        synchronized(pendingWebMessages) {
            pendingWebMessages.add(message)
        }
    }

    // --- Unity 消息 ---
    /**
     * 将消息发送到 Unity。
     */
    fun sendToUnity(message: BridgeMessage) {
        // 允许通过 openScene 进行引导：在 Unity "准备就绪"之前进行发送
        val isBootstrapOpenScene = (message.module == "unity" && message.action == "openScene")

        // Example: with a sender attached but Unity not ready, openScene is sent at once while
        // other messages are queued. With no sender, everything is queued, including openScene.
        if (unityMessageSender == null || (!isUnityReady && !isBootstrapOpenScene)) {
            synchronized(pendingUnityMessages) {
                pendingUnityMessages.add(message)
            }
            return
        }

        val json = gson.toJson(message)
        unityMessageSender?.invoke(json)
    }

    // --- 消息辅助函数 ---
    /**
     * 调用 JavaScript 方法并等待回调。
     */
    fun callJS(
        module: String,
        action: String,
        data: Map<String, Any?> = emptyMap(),
        callback: ((BridgeMessage) -> Unit)? = null,
    ) {
        // The stored callback is removed only when a reply with this id arrives, and there is no
        // timeout.
        val id = UUID.randomUUID().toString()

        // 如果提供了有效的回调函数，则将其存储起来
        if (callback != null) {
            pendingCallbacks[id] = callback
        }
        val msg = BridgeMessage(
            id = id,
            type = "call",
            module = module,
            action = action,
            data = data,
        )
        // 加入队列（若尚未初始化），否则立即发送
        sendToJS(msg)
    }

    /**
     * 调用 Unity 方法并等待回调。
     */
    fun callUnity(
        module: String,
        action: String,
        data: Map<String, Any?> = emptyMap(),
        callback: ((BridgeMessage) -> Unit)? = null,
    ) {
        val id = UUID.randomUUID().toString()

        // 如果提供了有效的回调函数，则将其存储起来
        if (callback != null) {
            pendingCallbacks[id] = callback
        }
        val msg = BridgeMessage(
            id = id,
            type = "call",
            module = module,
            action = action,
            data = data,
        )

        // 如果尚未初始化，则将其加入队列；否则立即将消息发送给 Unity。
        sendToUnity(msg)
    }

    /**
     * 发送异步请求的回调（到 JS 或 Unity）。
     * @param target 目标端："js" 或 "unity"。
     */
    fun sendCallback(
        originalMessage: BridgeMessage,
        data: Map<String, Any?>? = emptyMap(),
        code: Int = 0,
        message: String = "成功",
        target: String = "js",
    ) {
        // The reply reuses the original id so it matches the caller's pendingCallbacks entry. A
        // null data value becomes an empty map.
        val cb = BridgeMessage(
            id = originalMessage.id,
            type = "callback",
            module = originalMessage.module,
            action = originalMessage.action,
            data = data.orEmpty(),
            code = code,
            message = message,
        )
        // Any other target value sends nothing.
        when (target) {
            "js" -> sendToJS(cb)
            "unity" -> sendToUnity(cb)
        }
    }

    /**
     * 广播事件到所有目的端（JS + Unity）。
     */
    fun broadcastEvent(
        module: String,
        action: String,
        data: Map<String, Any?> = emptyMap(),
    ) {
        val id = UUID.randomUUID().toString()
        val message = BridgeMessage(
            id = id,
            type = "event",
            module = module,
            action = action,
            data = data,
        )
        // Both sides receive the same id, and each side queues the message independently if it is
        // not ready.
        sendToJS(message)
        sendToUnity(message)
    }

    /**
     * 发送待处理的消息。
     */
    private fun flushPendingWebMessages() {
        if (webView == null || !isWebViewReady) {
            return
        }
        val messages: List<BridgeMessage>
        synchronized(pendingWebMessages) {
            if (pendingWebMessages.isEmpty()) {
                return
            }
            // The queue is copied and cleared inside the lock, then resent outside it. Because
            // sendToJS rechecks readiness, messages are queued again if the WebView detaches
            // meanwhile.
            messages = pendingWebMessages.toList()
            pendingWebMessages.clear()
        }
        messages.forEach { message -> sendToJS(message) }
    }

    private fun flushPendingUnityMessages() {
        // The sender is captured once. Queued messages bypass sendToUnity and are sent straight to
        // it in their original order.
        val sender = unityMessageSender ?: return
        if (!isUnityReady) {
            return
        }
        val messages = synchronized(pendingUnityMessages) {
            if (pendingUnityMessages.isEmpty()) return
            pendingUnityMessages.toList().also { pendingUnityMessages.clear() }
        }
        messages.forEach { msg ->
            sender.invoke(gson.toJson(msg))
        }
    }

    private fun debugLog(message: () -> String) {}
}
