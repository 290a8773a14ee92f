/*
 * Holds an id together with a status and a timestamp, both kept as text.
 */
package com.cyrebex.objects

data class TemporaryWorkStatus(
    val id: String,
    val status: String,
    val timeStamp: String
)
