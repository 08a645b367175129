/*
 * The login.php reply, with an optional token, user record and error message.
 */
package com.eldatec.tv.network

data class LoginRes(
    val ok: Boolean,
    val token: String? = null,
    val user: UserInfo? = null,
    val error: String? = null
)
