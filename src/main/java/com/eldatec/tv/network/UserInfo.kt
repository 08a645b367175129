/*
 * The user record shared by LoginRes and MeRes; its dates stay unparsed strings.
 */
package com.eldatec.tv.network

data class UserInfo(
    val id: Int,
    val username: String,
    val name: String? = null,
    val created_at: String? = null,
    val expires_at: String? = null
)
