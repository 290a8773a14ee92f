/*
 * ArrayList subclass fixed to AppConfig elements; every override only forwards to ArrayList, so
 * list behaviour is unchanged.
 */
package com.cyrebex.objects

import java.util.ArrayList

class AppConfigList : ArrayList<AppConfig>() {
    /**
     * Matching uses AppConfig's data-class equals, which compares all five properties.
     */
    open operator override fun contains(element: AppConfig): Boolean {
        return super.contains(element)
    }
    open override fun indexOf(element: AppConfig): Int {
        return super.indexOf(element)
    }
    open override fun lastIndexOf(element: AppConfig): Int {
        return super.lastIndexOf(element)
    }
    open override fun remove(element: AppConfig): Boolean {
        return super.remove(element)
    }
    open override fun removeAt(index: Int): AppConfig {
        return super.removeAt(index)
    }

}
