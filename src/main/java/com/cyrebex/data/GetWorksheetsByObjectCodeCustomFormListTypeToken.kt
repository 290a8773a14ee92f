/*
 * Gson TypeToken that captures List<CustomForm> for generic deserialization.
 */
package com.cyrebex.data

import com.google.gson.reflect.TypeToken
import com.cyrebex.custom.CustomForm

class GetWorksheetsByObjectCodeCustomFormListTypeToken : TypeToken<List<CustomForm>>()
