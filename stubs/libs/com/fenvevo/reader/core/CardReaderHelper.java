// Stand-in for the card-payment SDK (com.fenvevo), written from the app's calls.
// Host stand-in: no reader service UUIDs are known here, so no reader is recognised as a PIN+ variant.
package com.fenvevo.reader.core;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public final class CardReaderHelper {
    private static final Set<UUID> PIN_PLUS_WUBLE_SERVICES = Collections.emptySet();
    private static final Set<UUID> PIN_PLUS_CSR_SERVICES = Collections.emptySet();

    private CardReaderHelper() {}

    public static boolean isPinPlusWuble(UUID serviceUuid) { return serviceUuid != null && PIN_PLUS_WUBLE_SERVICES.contains(serviceUuid); }

    public static boolean isPinPlusCSR(UUID serviceUuid) { return serviceUuid != null && PIN_PLUS_CSR_SERVICES.contains(serviceUuid); }
}
