/*
 * Single-method callback with no arguments, used to request that the agenda refresh.
 */
package com.cyrebex.interfaces

interface AgendaRefreshListener {
    fun refreshAgenda()
}
