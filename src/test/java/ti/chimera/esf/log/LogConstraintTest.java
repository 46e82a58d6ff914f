/*
 * Checks that each of the four log constraint kinds turns its id into a 32-bit command word, with
 * a kind code in the top byte above the id and separate enable and disable codes. It also checks
 * that a negative id is refused when the constraint is built.
 */
package ti.chimera.esf.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LogConstraintTest {

    @Test
    void commandWordIsCodeAboveBit24OrId() {
        LogConstraint[] c = { new InterfaceIdConstraint(2), new SourceEhConstraint(5),
            new DestinationEhConstraint(5), new PrimitiveConstraint(0x1000123L) };
        long[] on = { 0x03000002L, 0x05000005L, 0x07000005L, 0x09000123L };
        // Each disable code is one above its enable code. For the primitive id 0x1000123 the
        // expected word is 0x0A000123, so bit 24 of the id is not carried into the word.
        long[] off = { 0x04000002L, 0x06000005L, 0x08000005L, 0x0A000123L };
        for (int i = 0; i < c.length; i++) {
            assertEquals(on[i], c[i].getLogCommand(true), c[i].toString());
            assertEquals(off[i], c[i].getLogCommand(false), c[i].toString());
        }
        // equal by their enable word: same kind and id, not the same id of another kind
        assertEquals(new SourceEhConstraint(5), c[1]);
        assertNotEquals(c[1], c[2]);
    }

    @Test
    void negativeIdRefused() {
        assertThrows(IllegalArgumentException.class, () -> new SourceEhConstraint(-1));
        assertThrows(IllegalArgumentException.class, () -> new PrimitiveConstraint(-1L));
    }
}
