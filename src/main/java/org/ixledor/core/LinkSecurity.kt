package org.ixledor.core

/**
 * Checks the GATT service's permissions: each characteristic carries exactly what its role
 * needs (PSM read, RX write, TX and WAKE read with a read/write CCCD) and nothing else is exposed.
 * The link encrypts end to end itself, so no characteristic asks for more.
 */
object LinkSecurity {
    // BluetoothGattCharacteristic / BluetoothGattDescriptor PERMISSION_READ and PERMISSION_WRITE
    private const val R = 0x01
    private const val W = 0x10

    private val expected = mapOf(
        "cf3e6cdd-1225-4c97-b0b0-29fba5d54ce8" to listOf(R),              // PSM
        "20a3d0ee-df35-493c-a93d-8d90f513dc00" to listOf(W),              // RX
        "4580481e-cb05-439f-a038-840fdb949f05" to listOf(R, R or W),      // TX + CCCD
        "5cbca5f4-36fe-4780-aa70-f86969e21f9f" to listOf(R, R or W),      // WAKE + CCCD
    )

    /**
     * [observed] holds per characteristic its uuid and its permissions followed by its descriptors'.
     * Returns "ok", or the first reason it is not.
     */
    fun check(observed: List<Pair<String, List<Int>>>): String {
        val seen = observed.associate { it.first.lowercase() to it.second }
        for ((uuid, perms) in seen) {
            val want = expected[uuid] ?: return "unexpected characteristic $uuid"
            if (perms != want) return "characteristic $uuid has permissions $perms, expected $want"
        }
        return expected.keys.firstOrNull { it !in seen }?.let { "characteristic $it missing" } ?: "ok"
    }
}
