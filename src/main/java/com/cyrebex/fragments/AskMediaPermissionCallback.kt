/*
 * Implements PermissionCallback with empty handlers, so neither granting nor refusing a permission
 * does anything.
 */
package com.cyrebex.fragments

import com.cyrebex.custom.permission.PermissionCallback

class AskMediaPermissionCallback : PermissionCallback {
    override fun permissionGranted() {

    }

    override fun permissionRefused() {

    }
}
