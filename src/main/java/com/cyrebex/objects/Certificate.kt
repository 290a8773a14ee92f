/*
 * Holds certificate items as an ArrayList of CertificateItem; every override only forwards to
 * ArrayList, leaving behaviour unchanged.
 */
package com.cyrebex.objects

import java.util.ArrayList

class Certificate : ArrayList<CertificateItem>() {
    /**
     * Lookups use data-class equals over all seven fields, and the attachment lists are compared
     * element by element.
     */
    open operator override fun contains(element: CertificateItem): Boolean {
        return super.contains(element)
    }
    open override fun indexOf(element: CertificateItem): Int {
        return super.indexOf(element)
    }
    open override fun lastIndexOf(element: CertificateItem): Int {
        return super.lastIndexOf(element)
    }
    open override fun remove(element: CertificateItem): Boolean {
        return super.remove(element)
    }
    open override fun removeAt(index: Int): CertificateItem {
        return super.removeAt(index)
    }

}
