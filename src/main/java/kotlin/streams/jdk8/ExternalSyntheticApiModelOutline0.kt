/*
 * Wraps three platform calls in plain functions: building a StringJoiner, creating an uncompleted
 * CompletableFuture, and passing a PHY update to a DFU GATT callback.
 */
package kotlin.streams.jdk8

import android.bluetooth.BluetoothGatt
import java.util.StringJoiner
import java.util.concurrent.CompletableFuture
import no.nordicsemi.android.dfu.DfuCallback

object ExternalSyntheticApiModelOutline0 {
    fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
        return StringJoiner(delimiter, prefix, suffix)
    }

    fun newCompletableFuture(): CompletableFuture<Any> {
        return CompletableFuture()
    }

    fun dispatchPhyUpdate(callback: DfuCallback.DfuGattCallback?, gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        // A null callback throws NullPointerException here, while a null gatt is passed on
        // unchanged.
        callback!!.onPhyUpdate(gatt, txPhy, rxPhy, status)
    }
}
