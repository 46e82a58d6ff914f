/*
 * For each padding rule and byte order, four primitive kinds are flattened and then manufactured
 * from a longer zero-padded buffer. Each kind must come back as the same class and flatten to the
 * same bytes. A flattened request embedded in a LOG_MESSAGE_IND is split into time-stamp,
 * sequence-number and logged-data parts. The test then checks that the interface number inside
 * each PRIM_ID matches its name prefix, and that a clone's header is independent of the
 * original's.
 */
package ti.chimera.esf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ti.chimera.Main;
import ti.chimera.esf.event.Primitive;
import ti.th.prim.Age_AgeEh_AggregateEntryInd;
import ti.th.prim.LOG_LOG_CONTROL_CNF;
import ti.th.prim.LOG_LOG_CONTROL_REQ;
import ti.th.prim.LOG_MESSAGE_IND;
import ti.th.prim.PrimitiveNames;
import ti.th.prim.puf.PrimHdr;

class PrimitiveBuilderTest {

    /**
     * Flattens, then manufactures from a longer zero-padded buffer, as PBAPI passes them; the
     * primitive read back flattens to the same bytes, so it holds the same fields.
     */
    static Primitive roundTrip(PrimitiveBuilder b, Primitive p) {
        byte[] flat = b.flattenPrimitive(p);
        Primitive back = b.manufacturePrimitive(Arrays.copyOf(flat, flat.length + 20));
        assertEquals(p.getClass(), back.getClass());
        assertArrayEquals(flat, b.flattenPrimitive(back));
        return back;
    }

    @Test
    void eachKindComesBackWithItsFieldsInBothByteOrdersUnderEachRule() {
        System.setProperty("prefs.file", "prims-test.prefs");
        Main main = new Main();
        // Values whose bytes all differ, so a wrong byte order changes the output.
        long[] cmds = {0x01020304L, 0xfedcba98L};
        int[] units = {1, 2, 0xff, 0, 7};
        PaddingRule[] rules = {new DefaultPaddingRule(), new ARMPaddingRule(), new SPARCPaddingRule()};
        for (PaddingRule rule : rules) {
            for (boolean bigEndian : new boolean[] {true, false}) {
                PrimitiveBuilder b = new PrimitiveBuilder(main, rule, bigEndian, PrimitiveNames.getPrimNames());

                LOG_LOG_CONTROL_REQ req = new LOG_LOG_CONTROL_REQ(0x100, cmds);
                byte[] flat = b.flattenPrimitive(req);
                // Byte 8 is an end byte of 0x01020304: the high byte 1 in big-endian order, the
                // low byte 4 in little-endian.
                assertEquals(bigEndian ? 1 : 4, flat[8]);
                roundTrip(b, req);

                Age_AgeEh_AggregateEntryInd agg = (Age_AgeEh_AggregateEntryInd)
                    roundTrip(b, new Age_AgeEh_AggregateEntryInd(5, 2, units));
                assertEquals(2, agg.getNumValidEntries());
                assertArrayEquals(units, agg.getEntryUnits());

                roundTrip(b, new LOG_LOG_CONTROL_CNF(0x100, units));

                // Eight leading ints 1 to 8, then the request's flattened bytes as unsigned ints.
                // The read-back must give 5 time-stamp ints, 3 sequence-number ints and the
                // request bytes.
                int[] msg = new int[8 + flat.length];
                for (int i = 0; i < msg.length; i++) msg[i] = i < 8 ? i + 1 : flat[i - 8] & 0xff;
                LOG_MESSAGE_IND ind = (LOG_MESSAGE_IND) roundTrip(b, new LOG_MESSAGE_IND(0x100, msg));
                assertArrayEquals(new int[] {1, 2, 3, 4, 5}, ind.getTimeStampData());
                assertArrayEquals(new int[] {6, 7, 8}, ind.getSequenceNumberData());
                byte[] logged = new byte[ind.getLoggedPrimData().length];
                // The logged ints are narrowed back to bytes to compare with the flattened
                // request.
                for (int i = 0; i < logged.length; i++) logged[i] = (byte) ind.getLoggedPrimData()[i];
                assertArrayEquals(flat, logged);
            }
        }
        // The data file's event handler ids are the interface numbers inside the PRIM_IDs.
        String[] names = PrimitiveNames.getPrimNames();
        assertEquals(4, names.length);
        for (String name : names) {
            // Bits 9 to 18 of the PRIM_ID (shift 9, mask 0x3ff) give the interface number, whose
            // name must equal the text before the first underscore.
            int ifNum = (int) (PrimitiveNames.getPrimId(name) >> 9) & 0x3ff;
            assertEquals(name.substring(0, name.indexOf('_')), PrimitiveNames.ehIdToName(ifNum));
        }

        // a clone's header is its own
        LOG_LOG_CONTROL_CNF cnf = new LOG_LOG_CONTROL_CNF(0x100, units);
        ((PrimHdr) cnf.clone()).putEhNum(0x55);
        assertEquals(0x100, cnf.getEhNum());
    }
}
