package com.garmeza.warrantynote.config

/**
 * 应用配置
 */
object AppConfig {

    // ========================================
    // 开屏
    // ========================================

    /** 开屏倒计时秒数 */
    const val SPLASH_COUNTDOWN_SECONDS: Int = 3

    // ========================================
    // 页面链接
    // ========================================

    /** 用户协议地址 */
    const val USER_AGREEMENT_URL: String = "https://apps.vendor.example/agreement/APP_ID/user"

    /** 隐私协议地址 */
    const val PRIVACY_POLICY_URL: String = "https://apps.vendor.example/agreement/APP_ID/privacy"

    /** 关于我们页面地址 */
    const val ABOUT_US_URL: String = "https://apps.vendor.example/about"

    /** 商务合作页面地址 */
    const val BUSINESS_COOPERATION_URL: String = "https://apps.vendor.example/business"

    // ========================================
    // App Store
    // ========================================

    /** App Store 地址 */
    const val APP_STORE_URL: String = "https://apps.vendor.example/app"

    // ========================================
    // 关于我们
    // ========================================

    /** ICP 备案号（无则留空） */
    const val ICP_NUMBER: String = ""

    /** 联系邮箱（无则留空） */
    const val CONTACT_EMAIL: String = ""
}
