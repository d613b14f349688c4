package com.htc.glassesca.connection.bt

/**
 * Channel identifiers for the SPP connections.
 */
object BtSppConstants {
    /**
     * Selects the service UUID used by BtSppConnection; other values start no connection.
     */
    const val CHANNEL_AUDIO = 0
    const val CHANNEL_VIDEO = 1
    const val TOTAL_CHANNELS = 2
}
