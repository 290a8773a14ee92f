/*
 * Single-method contract for handling the back press, returning a Boolean to its caller.
 */
package com.cyrebex.interfaces

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
