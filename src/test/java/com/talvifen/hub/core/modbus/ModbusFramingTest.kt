/*
 * Builds frames with the TalvifenModbus helpers, parses them back and corrupts them to check byte
 * layout, checksum and length rules. The RtuFramer and TcpFramer cases feed frames in pieces:
 * input that ends mid-frame is held as pending, and bytes that start no valid frame are dropped
 * until one lines up.
 */
package com.talvifen.hub.core.modbus

import com.talvifen.hub.core.modbus.TalvifenModbus as M
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModbusFramingTest {
    /**
     * Keeps the low byte of each Int, so 0xC5 is stored as the signed byte -59.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test fun rtuFrameCarriesCrcLowByteFirstAndParserChecksIt() {
        // 0x4B37 is the CRC-16/MODBUS check value for the ASCII digits 1 to 9.
        assertEquals(0x4B37, M.crc16("123456789".toByteArray()))
        val f = M.buildRtuFrame(1, M.FUNC_READ_HOLDING, M.reqReadHolding(0, 10))
        // The CRC over the six address, function and data bytes is 0xCDC5, and it is sent low byte
        // first: 0xC5 then 0xCD.
        assertArrayEquals(bytes(1, 3, 0, 0, 0, 10, 0xC5, 0xCD), f)
        val (addr, pdu) = M.parseRtuFrame(f)!!
        assertEquals(1 to 3, addr to pdu.func)
        assertArrayEquals(bytes(0, 0, 0, 10), pdu.data)
        // Changing the quantity byte from 10 to 11 leaves the old CRC in place, so the parser
        // returns null.
        assertNull(M.parseRtuFrame(f.copyOf().also { it[5] = 11 }))
    }

    @Test fun coilBitsAreLsbFirstAndByteCountsAreChecked() {
        val coils = booleanArrayOf(true, false, false, true, false, false, false, false, false, true)
        val req = M.reqWriteMultipleCoils(8, coils)
        // Coil bits are packed LSB first: coils 0 and 3 give 0x09, and coil 9 is bit 1 of the
        // second byte, 0x02. Ten coils need a byte count of 2.
        assertArrayEquals(bytes(0, 8, 0, 10, 2, 0x09, 0x02), req)
        // Bytes 4..6 hold the byte count and the packed bits, which is the same layout a
        // read-coils response uses.
        assertArrayEquals(coils, M.respReadCoils(req.copyOfRange(4, 7), 10))
        // Ten coils need two data bytes, so a count of 1 is rejected.
        assertNull(M.respReadCoils(bytes(1, 0xFF), 10))
        assertArrayEquals(intArrayOf(0x5753, 1), M.respReadRegisters(bytes(4, 0x57, 0x53, 0, 1)))
        // The count says 4 bytes, but only 3 follow.
        assertNull(M.respReadRegisters(bytes(4, 0x57, 0x53, 0)))
    }

    @Test fun rtuFramerReassemblesSplitInputAndResyncsPastGarbage() {
        val req = M.buildRtuFrame(1, 3, M.reqReadHolding(0, 10))
        // The request is 13 bytes: address, function, start, quantity, byte count 4, two registers
        // and the CRC.
        val fc16 = M.buildRtuFrame(1, 16, M.reqWriteMultipleRegisters(0x100, intArrayOf(50, 7)))
        val rx = RtuFramer(RtuFramer.Mode.Request)
        assertTrue(rx.feed(req.copyOfRange(0, 3)).isEmpty())
        assertTrue(rx.hasPending())
        assertArrayEquals(req, rx.feed(req.copyOfRange(3, 8)).single())
        val two = rx.feed(bytes(0xFF) + fc16 + req)           // one junk byte, then two frames
        assertEquals(listOf(13, 8), two.map { it.size })
        assertArrayEquals(fc16, two[0])
        assertFalse(rx.hasPending())

        val resp = M.buildRtuFrame(1, 3, bytes(4, 0, 1, 0, 2))
        val exc = M.buildRtuFrame(1, 0x83, bytes(2))
        val ack = M.buildRtuFrame(1, 16, M.reqReadHolding(0x100, 2))
        val tx = RtuFramer(RtuFramer.Mode.Response)
        val all = resp + exc + ack
        // Four-byte slices cut frames in the middle. In response mode the length depends on the
        // function: 9 for a read with byte count 4, 5 for an exception with the 0x80 bit set, and
        // 8 for the write-multiple echo.
        val got = (0 until all.size step 4).flatMap { tx.feed(all.copyOfRange(it, minOf(it + 4, all.size))) }
        assertEquals(listOf(9, 5, 8), got.map { it.size })
        assertArrayEquals(exc, got[1])
    }

    @Test fun tcpFrameLengthCountsUnitAndPduAndFramerSplitsStream() {
        val f = M.buildTcpFrame(0x1234, 1, 3, M.reqReadHolding(0, 29))
        // The MBAP length of 6 counts the unit id, the function and the four data bytes.
        assertArrayEquals(bytes(0x12, 0x34, 0, 0, 0, 6, 1, 3, 0, 0, 0, 29), f)
        val (mbap, pdu) = M.parseTcpFrame(f)!!
        assertEquals(listOf(0x1234, 6, 1, 3), listOf(mbap.transactionId, mbap.length, mbap.unitId, pdu.func))
        // One trailing byte no longer matches the length field.
        assertNull(M.parseTcpFrame(f + bytes(0)))
        val g = M.buildTcpFrame(2, 1, 16, M.reqWriteMultipleRegisters(0x202, intArrayOf(502)))
        val fr = TcpFramer()
        assertTrue(fr.feed(f.copyOfRange(0, 5)).isEmpty())
        // Two frames spread over three uneven chunks come out whole and in order.
        val out = fr.feed(f.copyOfRange(5, 12) + g.copyOfRange(0, 9)) + fr.feed(g.copyOfRange(9, g.size))
        assertEquals(2, out.size)
        assertArrayEquals(f, out[0]); assertArrayEquals(g, out[1])
        // A header whose length is below 2 is skipped byte by byte until a frame lines up.
        assertArrayEquals(f, fr.feed(bytes(0, 0, 0, 0, 0, 1, 9) + f).single())
    }
}
