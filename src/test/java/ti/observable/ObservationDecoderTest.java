/*
 * Checks how the observation decoder turns raw entries into typed entries. Each body is built byte
 * by byte and read big-endian. Handled tags give an observation or master-info entry. Any other
 * tag gives null and a message to the test reporter.
 */
package ti.observable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ti.age.Entry;
import ti.chimera.esf.BigEndianPrimitiveStream;
import ti.chimera.esf.DefaultPaddingRule;
import ti.chimera.esf.PrimitiveStream;
import ti.th.prim.Age_AgeEh_EntryTagEnum;

class ObservationDecoderTest {
    /**
     * Each int is cast to a byte, so 0xff is stored as -1, and the entry's length is the body's
     * byte count.
     */
    static Entry entry(long tag, int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) body[i];
        return new Entry((int) tag, b.length, new BigEndianPrimitiveStream(new DefaultPaddingRule(), b));
    }

    @Test
    void decodesObservationsAndMasterInfoAndReportsOtherTags() {
        ObservationDecoder decoder = new ObservationDecoder();
        List<String> reports = new ArrayList<>();
        decoder.setTestReporter(reports::add);

        ObservationPartialDecodeEntry obs = (ObservationPartialDecodeEntry) decoder.createCleanEntry(
            entry(Age_AgeEh_EntryTagEnum.OBSERVATION.longValue(), 0x01, 0x02, 0xff, 0xfe, 0xaa, 0xbb));
        // Bytes 01 02 give the id 0x0102. Bytes ff fe give 0xfffe, so the rollover counter is read
        // unsigned.
        assertEquals(0x0102, obs.getId());
        assertEquals(0xfffe, obs.getRolloverCounter());
        // The undecoded stream counts from its own start. Reading one U2 yields 0xaabb, the two
        // bytes after the four already decoded, and leaves the position at 2.
        PrimitiveStream rest = obs.getUndecoded();
        assertEquals(0xaabb, rest.getU2());
        assertEquals(2, rest.getPos());

        // The body is four big-endian U2 values: 0,10 gives 10; 0,4 gives 4; 1,0 gives 256; 0,3
        // gives 3.
        MasterInfoEntry info = (MasterInfoEntry) decoder.createCleanEntry(
            entry(Age_AgeEh_EntryTagEnum.OBSERVABLE_SET_CHANGE.longValue(), 0, 10, 0, 4, 1, 0, 0, 3));
        assertEquals(10, info.getMaximumObservables());
        assertEquals(4, info.getMaximumCurrentObservable());
        assertEquals(256, info.getMaximumObservationLength());
        assertEquals(3, info.getTotalTimeReferences());

        // Tag 9 is not handled, so no entry comes back, and the last report is the fixed prefix
        // followed by the tag.
        assertNull(decoder.createCleanEntry(entry(9, 1, 2, 3, 4)));
        assertEquals(ObservationDecoder.UNHANDLEABLE_ENTRY_TYPE_N + 9, reports.get(reports.size() - 1));
    }
}
