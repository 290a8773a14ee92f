/*
 * Gson TypeToken that captures List<String> for generic deserialization.
 */
package com.cyrebex.data

import com.google.gson.reflect.TypeToken

class GetObjectListStringListTypeToken : TypeToken<List<String>>()
