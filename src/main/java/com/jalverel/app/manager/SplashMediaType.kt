/*
 * Splash media kinds that the splash cache picks from the URL suffix and Content-Type.
 */
package com.jalverel.app.manager

enum class SplashMediaType {
    IMAGE,
    GIF,
    VIDEO
}
