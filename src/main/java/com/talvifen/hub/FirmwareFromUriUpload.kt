/*
 * Reads a firmware file from a content uri through the activity's content resolver and passes the
 * bytes to the device manager's firmware upgrade for one id.
 */
package com.talvifen.hub

import android.net.Uri
import java.io.InputStream

/** 由 uri 读取固件包字节并提交升级。 */
internal class FirmwareFromUriUpload(
    private val uri: String?,
    private val activity: MainActivity,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Errors from opening or reading are caught inside readFirmwareBytes and give null.
        val bytes =
            readFirmwareBytes(uri) { u ->
                activity.contentResolver.openInputStream(Uri.parse(u))
            }
        val devices0 = activity.devicesState.value
        // Nothing happens when the device manager state is null; null bytes are still passed
        // through the lambda.
        devices0?.firmwareUpgrade(id) { bytes }
    }
}

/** 读取 uri 的全部字节并关闭流；uri 为空或打不开时返回 null。 */
internal fun readFirmwareBytes(uri: String?, open: (String) -> InputStream?): ByteArray? =
    uri?.let { runCatching { open(it)?.use { s -> s.readBytes() } }.getOrNull() }
