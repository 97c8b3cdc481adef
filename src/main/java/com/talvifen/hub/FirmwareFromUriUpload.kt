package com.talvifen.hub

import android.net.Uri

/** 由 uri 读取固件包字节并提交升级。 */
internal class FirmwareFromUriUpload(
    private val uri: String?,
    private val activity: MainActivity,
    private val id: String,
) {
    suspend operator fun invoke() {
        val bytes =
            readFirmwareBytes(uri) { u ->
                activity.contentResolver.openInputStream(Uri.parse(u))
            }
        val devices0 = activity.devicesState.value
        // If devicesState is still null, the bytes are read but no upgrade starts.
        devices0?.firmwareUpgrade(id) { bytes }
    }
}
