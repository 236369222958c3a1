package com.draratix.android.sdk.utility

import org.json.JSONObject

/**
 * The string under [key], or null where the key is missing or holds JSON null.
 */
internal fun getNullableString(key: String, json: JSONObject): String? =
    if (json.isNull(key)) null else json.getString(key)
