/*
 * Validates an HBFW v1 byte array and turns it into a FirmwarePackage, throwing
 * FirmwarePackageException at the first check that fails. parse reads little-endian header fields
 * and checks them in order: version, image length, target base, a CRC-32 over the first 252 bytes,
 * total size, then image CRC. It then pulls two NUL-terminated text fields from the header. The
 * result keeps the full input as data and a copy of the image section.
 */
package com.talvifen.hub.core

/**
 * HBFW v1 固件包解析与校验。
 * 格式：256B 头（magic "HBFW" @0 / version @4 / image_length @8 / image_crc @12 /
 * target_base @32 / header_crc(前252B) @252）+ image_length 字节镜像段。
 */
data class FirmwarePackage(
    val data: ByteArray, val image: ByteArray, val imageLength: Long,
    val imageCrc: Long, val targetBase: Long, val headerVersion: Int,
    val version: String, val hardwareId: String,
) {
    /**
     * parse builds instances only from inputs of at least 256 bytes, so this is true for any
     * parsed package.
     */
    val isValid: Boolean get() = data.isNotEmpty()

    companion object {
        const val HEADER_SIZE = 256
        const val HEADER_VERSION = 1
        // Upper bound for image_length, so a valid package is at most 28416 + 256 = 28672 bytes.
        const val MAX_IMAGE_SIZE = 28416L
        const val TARGET_BASE = 4096L

        /** CRC-32（反射多项式 0xEDB88320，初值全 1，无末异或）。 */
        fun crc32(bytes: ByteArray): Int {
            var crc = 0xFFFFFFFF.toInt()
            for (byte in bytes) {
                crc = crc xor (byte.toInt() and 0xFF)
                for (i in 0 until 8) {
                    // ushr shifts in zeros, so the Int sign bit does not spread. The polynomial is
                    // XORed in only when the dropped bit was 1.
                    crc = if (crc and 0x00000001 != 0) (crc ushr 1) xor 0xEDB88320.toInt() else (crc ushr 1)
                }
            }
            return crc
        }

        /** 解析并校验固件包（调用方负责读字节。不合法抛 [FirmwarePackageException]）。 */
        @Throws(FirmwarePackageException::class)
        fun parse(bytes: ByteArray): FirmwarePackage {
            if (bytes.size < HEADER_SIZE) throw FirmwarePackageException("固件包过短：缺少 256B 头")
            if (String(bytes, 0, 4, Charsets.ISO_8859_1) != "HBFW")
                throw FirmwarePackageException("固件包无效：magic 不是 HBFW")

            // Masking each byte with 0xFF stops sign extension. For example, bytes 00 01 00 00
            // give 256. Every offset used is at most 252, which stays inside the 256 bytes checked
            // above.
            fun u32le(off: Int): Long {
                val b0 = bytes[off].toLong() and 0xFF
                val b1 = bytes[off + 1].toLong() and 0xFF
                val b2 = bytes[off + 2].toLong() and 0xFF
                val b3 = bytes[off + 3].toLong() and 0xFF
                return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
            }

            // 头版本只取低 16 位
            val ver = (u32le(4) and 0xFFFFL).toInt()
            val len = u32le(8)
            val imgCrc = u32le(12)
            val tgt = u32le(32)
            val hdrCrc = u32le(252)
            if (ver != HEADER_VERSION) throw FirmwarePackageException("固件包头版本不支持：$ver")
            // Rejecting zero means the image section is never empty.
            if (len == 0L || len > MAX_IMAGE_SIZE) throw FirmwarePackageException("固件镜像长度非法：$len")
            if (tgt != TARGET_BASE) throw FirmwarePackageException(
                "固件目标地址不匹配：0x${tgt.toString(16).padStart(8, '0')}"
            )

            // The mask turns the signed Int CRC into an unsigned value for comparison with u32le.
            // For example, -1 becomes 4294967295.
            val headerCrc = (crc32(bytes.copyOfRange(0, 252)).toLong() and 0xFFFFFFFFL)
            if (hdrCrc != headerCrc) throw FirmwarePackageException("固件包头 CRC 校验失败")
            // For example, len 1000 requires exactly 1256 bytes, so trailing bytes are rejected as
            // well.
            val expectedLen = HEADER_SIZE + len
            if (bytes.size.toLong() != expectedLen) throw FirmwarePackageException(
                "固件包长度不符：文件 ${bytes.size}B，头声明 ${expectedLen}B"
            )

            val image = bytes.copyOfRange(HEADER_SIZE, bytes.size)
            val actualImgCrc = (crc32(image).toLong() and 0xFFFFFFFFL)
            if (actualImgCrc != imgCrc) throw FirmwarePackageException("固件镜像 CRC 校验失败")

            // Stops at the first zero byte or after maxLen bytes. ISO-8859-1 maps each byte to one
            // char, then trim strips surrounding whitespace.
            fun fixedString(off: Int, maxLen: Int): String {
                val end = minOf(off + maxLen, bytes.size)
                var n = off
                while (n < end && bytes[n] != 0.toByte()) n++
                return String(bytes, off, n - off, Charsets.ISO_8859_1).trim()
            }

            return FirmwarePackage(
                data = bytes, image = image, imageLength = len, imageCrc = imgCrc,
                targetBase = tgt, headerVersion = ver,
                version = fixedString(16, 16), hardwareId = fixedString(36, 16),
            )
        }
    }
}
