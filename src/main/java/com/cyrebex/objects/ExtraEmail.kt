/*
 * Pairs an id with an email address, and both can be reassigned.
 */
package com.cyrebex.objects

data class ExtraEmail(
        var id: Int,
        var email: String
)
