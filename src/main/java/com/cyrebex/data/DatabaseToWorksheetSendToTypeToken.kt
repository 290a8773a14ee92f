/*
 * Gson TypeToken that captures List<WorksheetSendTo> for generic deserialization.
 */
package com.cyrebex.data

import com.google.gson.reflect.TypeToken
import com.cyrebex.objects.WorksheetSendTo

class DatabaseToWorksheetSendToTypeToken : TypeToken<List<WorksheetSendTo>>()
