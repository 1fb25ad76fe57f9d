/*
 * Numbers the external login providers and maps each one to a string key naming its login link;
 * any other number gives null.
 */
package com.mt.app.spaces.consts

object OAuthConst {
    object PROVIDER {
        const val VK: Int = 1
        const val ODNOKLASSNIKI: Int = 2
        const val MY_MIR: Int = 3
        const val FACEBOOK: Int = 4
    }

    val PROVIDER_TO_LINK_NAME: MutableMap<Int, String?> =
        hashMapOf<Int, String?>(
            PROVIDER.VK to "vk_login_URL",
            PROVIDER.ODNOKLASSNIKI to "ok_login_URL",
            PROVIDER.MY_MIR to "mail_ru_login_URL",
            PROVIDER.FACEBOOK to "facebook_login_URL"
        )
}
