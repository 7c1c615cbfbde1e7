package online.zennemex.tkeyboard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Suspends until the flow emits a device address.
 *
 * @param deviceAddressFlow the flow that holds the device address
 * @return the device address as a string
 */
suspend fun awaitDeviceAddress(deviceAddressFlow: Flow<String>): String {
    // Returns the first emitted address and stops collecting; a flow that completes without
    // emitting throws NoSuchElementException.
    return deviceAddressFlow.first() // Continue holding off until device address is found
}
