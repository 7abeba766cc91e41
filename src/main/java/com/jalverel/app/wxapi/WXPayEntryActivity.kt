package com.jalverel.app.wxapi

/**
 * 微信支付回调入口：与 WXEntryActivity 相同，把支付结果交给 WeChatSDK.handleCallback。
 */
class WXPayEntryActivity : WXEntryActivity()
