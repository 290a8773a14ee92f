/*
 * A singleton function object that returns a newly constructed PrimaryMenuAdapter on every
 * invocation, usable wherever a factory lambda is expected.
 */
package com.cyrebex.activities

import com.cyrebex.adapters.PrimaryMenuAdapter

internal object PrimaryMenuAdapterInitializer : () -> com.cyrebex.adapters.PrimaryMenuAdapter {
    /**
     * Creates a new primary menu adapter.
     */
    override fun invoke(): com.cyrebex.adapters.PrimaryMenuAdapter {
        return PrimaryMenuAdapter()
    }
}
