/*
 * The me.php reply, with an optional user record and error message.
 */
package com.eldatec.tv.network

data class MeRes(
    val ok: Boolean,
    val user: UserInfo? = null,
    val error: String? = null
)
