package com.cyrebex.extensions

/** Folder under Pictures where photos taken in the app are kept; set from a string resource at start. */
var imageStorageDir: String = ""

/** Whether the image picker also copies every photo to the public gallery (the app saves its own copy instead). */
val imageCopyToExternalStorage: Boolean = false

/** Function forms of the two settings, as some Kotlin callers use them. */
@JvmName("imageStorageDirValue")
fun getImageStorageDir(): String = imageStorageDir

@JvmName("imageCopyToExternalStorageValue")
fun getImageCopyToExternalStorage(): Boolean = imageCopyToExternalStorage
