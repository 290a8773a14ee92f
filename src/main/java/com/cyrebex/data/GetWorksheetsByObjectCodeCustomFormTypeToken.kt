/*
 * Gson TypeToken that captures the CustomForm type for deserialization.
 */
package com.cyrebex.data

import com.google.gson.reflect.TypeToken
import com.cyrebex.custom.CustomForm

class GetWorksheetsByObjectCodeCustomFormTypeToken : TypeToken<CustomForm>()
