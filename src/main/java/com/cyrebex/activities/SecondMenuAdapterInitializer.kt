/*
 * A singleton function object that returns a newly constructed SecondMenuAdapter on every
 * invocation, for use as a factory lambda.
 */
package com.cyrebex.activities

import com.cyrebex.adapters.SecondMenuAdapter

internal object SecondMenuAdapterInitializer : () -> com.cyrebex.adapters.SecondMenuAdapter {
    /**
     * Creates a new second menu adapter.
     */
    override fun invoke(): com.cyrebex.adapters.SecondMenuAdapter {
        return SecondMenuAdapter()
    }
}
