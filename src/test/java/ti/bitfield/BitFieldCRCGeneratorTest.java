/*
 * Tests that the CRC over a BitField matches the standard check values of "123456789" for three
 * polynomials and leaves the read position alone, and that bit-by-bit building and inserting past
 * the end give the expected lengths. Polynomials are passed with their top bit set, for example
 * 0x107 for x^8+x^2+x+1.
 */
package ti.bitfield;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BitFieldCRCGeneratorTest {

    private static long crc(long poly, long init, long xor, BitField bf) {
        return new BitFieldCRCGenerator(poly, init, xor).computeCRC(bf);
    }

    @Test
    void checkValuesOverTheStandardStringAndReadPositionKept() {
        BitField bf = new BitField("123456789".getBytes(StandardCharsets.US_ASCII));
        // Position 12 lies inside the second byte, so the asserts below show that computeCRC
        // covers the whole field and does not move the position.
        bf.seekTo(12);
        assertEquals(0xF4L, crc(0x107L, 0, 0, bf));                           // CRC-8
        assertEquals(0x29B1L, crc(0x11021L, 0xFFFF, 0, bf));                  // CRC-16/CCITT-FALSE
        assertEquals(0xFC891918L, crc(0x104C11DB7L, 0xFFFFFFFFL, 0xFFFFFFFFL, bf)); // CRC-32/BZIP2
        assertEquals(12, bf.getPos());
        // The second byte is '2', 0x32, and bits 12 to 15 are its low nibble 0x2.
        assertEquals(0x2L, bf.get(4)); // the caller reads on from where it was: low nibble of 0x32
    }

    @Test
    void bitsInsertedOneByOneGiveTheSameCrcAsWholeBytes() {
        BitField bits = new BitField();
        for (byte b : "123456789".getBytes(StandardCharsets.US_ASCII))
            for (int i = 7; i >= 0; i--)
                bits.insert((b >> i) & 1);
        // 9 bytes of 8 bits each give 72 bits, inserted most significant bit first.
        assertEquals(72, bits.getLength());
        assertEquals(0x29B1L, crc(0x11021L, 0xFFFF, 0, bits));
    }

    @Test
    void anInsertPastTheEndGrowsTheBufferAsFarAsItNeeds() {
        BitField bf = new BitField();
        bf.seekTo(100);
        bf.insert((byte) 64, 0x0123456789ABCDEFL);
        // Seeking to 100 on an empty field and inserting 64 bits gives a length of 100 + 64 = 164.
        assertEquals(164, bf.getLength());
        bf.seekTo(100);
        assertEquals(0x0123456789ABCDEFL, bf.get(64));
    }
}
