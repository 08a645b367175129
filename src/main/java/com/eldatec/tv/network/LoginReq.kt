package com.eldatec.tv.network

/**
 * JSON body of login.php.
 */
data class LoginReq(
    val username: String,
    val password: String
)
