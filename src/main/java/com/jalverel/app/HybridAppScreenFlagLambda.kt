/*
 * Wraps a Boolean identity as a suspend call.
 */
package com.jalverel.app

internal class HybridAppScreenFlagLambda {
    // 原样返回传入的标志值
    suspend fun invoke(flag: Boolean): Boolean = flag
}
