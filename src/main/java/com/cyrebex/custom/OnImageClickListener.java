/*
 * Declares a public class in this package with no members.
 */
package com.cyrebex.custom;

public class OnImageClickListener {
}
