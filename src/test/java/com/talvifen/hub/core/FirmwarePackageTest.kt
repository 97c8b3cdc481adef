/*
 * Builds HBFW v1 packages by hand and checks that FirmwarePackage.parse accepts a good one and
 * rejects each broken one with its own message. A package is a 256-byte header of little-endian
 * u32 fields and strings, ending in the header's CRC, followed by the image.
 */
package com.talvifen.hub.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class FirmwarePackageTest {
    /** An HBFW v1 package; [len] is the declared image length, the CRCs are computed. */
    private fun pkg(image: ByteArray, len: Long = image.size.toLong()): ByteArray {
        val h = ByteArray(256)
        // Little-endian: byte off+i gets bits 8i to 8i+7 of v.
        fun u32(off: Int, v: Long) { for (i in 0..3) h[off + i] = (v ushr (8 * i)).toByte() }
        "HBFW".toByteArray().copyInto(h, 0)
        // Offset 4 holds format 1, offset 8 the declared length, offset 12 the image CRC, and
        // offset 32 the value 4096. The version string goes at 16 and the hardware id at 36.
        u32(4, 1); u32(8, len); u32(12, FirmwarePackage.crc32(image).toLong()); u32(32, 4096)
        "1.4.2".toByteArray().copyInto(h, 16)
        "HBP-A2".toByteArray().copyInto(h, 36)
        // The header CRC covers bytes 0–251, so it is written last, after every other field.
        u32(252, FirmwarePackage.crc32(h.copyOfRange(0, 252)).toLong())
        return h + image
    }

    private fun rejects(bytes: ByteArray, msg: String) {
        try { FirmwarePackage.parse(bytes); fail("accepted: $msg") } catch (e: FirmwarePackageException) { assertEquals(msg, e.message) }
    }

    @Test fun parsesValidPackageAndRejectsBadCrcAndOversizeImage() {
        // Reflected CRC-32 with all-ones init and no final xor: the check value 0xCBF43926 inverted.
        assertEquals(0x340BC6D9, FirmwarePackage.crc32("123456789".toByteArray()))
        val image = ByteArray(1000) { (it * 7).toByte() }
        val p = FirmwarePackage.parse(pkg(image))
        assertArrayEquals(image, p.image)
        assertEquals(listOf("1.4.2", "HBP-A2"), listOf(p.version, p.hardwareId))

        // Changing image byte 5 breaks only the image CRC. Changing header byte 20, inside the
        // version string, breaks only the header CRC.
        rejects(pkg(image).also { it[256 + 5] = 0 }, "固件镜像 CRC 校验失败")
        rejects(pkg(image).also { it[20] = 'x'.code.toByte() }, "固件包头 CRC 校验失败")
        // The header declares 256 + 1000 = 1256 bytes, but the file is cut to 1200.
        rejects(pkg(image).copyOf(1200), "固件包长度不符：文件 1200B，头声明 1256B")
        // 28416 is the largest accepted image length, so one byte more is rejected.
        rejects(pkg(ByteArray(28417)), "固件镜像长度非法：28417")
        FirmwarePackage.parse(pkg(ByteArray(28416)))          // the largest image is accepted
        rejects(pkg(image).copyOf(255), "固件包过短：缺少 256B 头")
    }
}
