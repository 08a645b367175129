/*
 * The Gson-parsed categories.php reply; categories and error may be missing.
 */
package com.eldatec.tv.network

data class CategoriesRes(
    val ok: Boolean,
    val categories: List<Category>? = null,
    val error: String? = null
)
