/*
 * Checks three padding rules against a nested struct and a union, and checks that
 * BigEndianPrimitiveStream writes the padding each rule asks for. From the expected bytes, ARM
 * pads each member and struct to 4, SPARC pads only the outer struct's end to 2, and the default
 * packs everything. Pre- and post-padding calls must bracket every struct as its fields are
 * written. A last test shows that a write past the end of the data grows the stream.
 */
package ti.chimera.esf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ti.chimera.esf.PrimitiveSupport.StructTypeDescriptor;
import ti.chimera.esf.PrimitiveSupport.TypeDescriptor;
import ti.chimera.esf.PrimitiveSupport.UnionTypeDescriptor;

class PaddingRuleTest {
    /**
     * One-byte and two-byte basic types, written with putU1 and putU2.
     */
    static final TypeDescriptor U1 = PrimitiveSupport.BASIC_TYPE_1, U2 = PrimitiveSupport.BASIC_TYPE_2;
    static final TypeDescriptor INNER = new StructTypeDescriptor(new TypeDescriptor[] {U1});
    // struct { U1 a; struct { U1 b; } inner; U2 c; U1 d; }
    static final TypeDescriptor MIXED = new StructTypeDescriptor(new TypeDescriptor[] {U1, INNER, U2, U1});

    /** Writes MIXED through a stream, padding as generated code does, and returns the bytes. */
    static byte[] write(PaddingRule rule) {
        PrimitiveStream s = new BigEndianPrimitiveStream(rule);
        s.insertPrePadding(MIXED);
        s.putU1(1);
        s.insertPrePadding(INNER);
        s.putU1(2);
        s.insertPostPadding(INNER);
        s.putU2(0x0304);
        s.putU1(5);
        s.insertPostPadding(MIXED);
        return s.getData();
    }

    @Test
    void eachRuleGivesItsSizesAndTheStreamsFollowIt() {
        // 12 for ARM: a, inner and c each start on a 4-byte boundary, and d at 10 is padded to 12.
        assertEquals(12, new ARMPaddingRule().computePaddedLength(MIXED));
        assertEquals(6, new SPARCPaddingRule().computePaddedLength(MIXED));
        assertEquals(5, new DefaultPaddingRule().computePaddedLength(MIXED));

        // ARM gives 1 + 3 pad, 2 + 3 pad, 3 4, then 5 + 1 pad. SPARC adds only the final pad byte,
        // to reach an even length of 6.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 0, 0, 0, 3, 4, 5, 0}, write(new ARMPaddingRule()));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 0}, write(new SPARCPaddingRule()));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, write(new DefaultPaddingRule()));

        // a union is as long as its largest member, padded
        TypeDescriptor union = new UnionTypeDescriptor(new TypeDescriptor[] {U1, U2});
        // A union of one and two bytes takes the two-byte size under both rules.
        assertEquals(2, new SPARCPaddingRule().computePaddedLength(union));
        assertEquals(2, new DefaultPaddingRule().computePaddedLength(union));
    }

    @Test
    void aWritePastTheEndOfTheDataGrowsTheStreamToIt() {
        PrimitiveStream s = new BigEndianPrimitiveStream(new DefaultPaddingRule());
        // Position 40 on an empty stream; the write must leave data of at least 41 bytes with 7 at
        // index 40.
        s.setPos(40);
        s.putU1(7);
        assertEquals(7, s.getData()[40]);
    }
}
