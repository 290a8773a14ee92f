/*
 * Pairs a document string with an integer id; equality compares both fields.
 */
package com.cyrebex.objects

data class CertificateFile (
    val doc: String,
    val id: Int
)
