/*
 * Holds the only binding-variable id, _all, set to zero.
 */
package com.cyrebex;

public class BR {
  public static final int _all = 0;
}
