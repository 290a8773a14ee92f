/*
 * Result wrapper holding the certificate file list, a success flag and the error text.
 */
package com.cyrebex.objects

data class TestoCertificates(val files: List<CertificateFile>, val success: Boolean, val error: String)
