/*
 * Tests the series library on an in-memory series whose elements equal their natural positions.
 * Covered are natural-order walking and distances, filtering and range indexes that keep up with
 * later additions, disposing indexes while another thread adds, and a region of the N most recent
 * elements that goes stale and refreshes.
 */
package ti.series;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SeriesTest {

    /**
     * Element i is the Integer i, so an element's value equals its natural position.
     */
    private static MemorySeries series(int n) throws SeriesException {
        MemorySeries s = new MemorySeries();
        for (int i = 0; i < n; i++)
            s.addElement(i);
        return s;
    }

    private static List<Object> list(Index index) {
        List<Object> l = new ArrayList<>();
        for (Iterator i = index.iterator(); i.hasNext();)
            l.add(i.next());
        return l;
    }

    /**
     * Gives the ref n steps after the first element in natural order, which is element n.
     */
    private static ElementRef at(Series s, int n) throws SeriesException {
        Index natural = s.getNaturalOrderIndex();
        return natural.getRelative(natural.getFirst(), n);
    }

    @Test
    void naturalOrder() throws SeriesException {
        MemorySeries s = series(5);
        Index natural = s.getNaturalOrderIndex();
        assertEquals(List.of(0, 1, 2, 3, 4), list(natural));
        assertEquals(5, natural.getCount());
        assertEquals(4, natural.getElement(natural.getLast()));
        // The distance is signed: from 1 to 4 is 3, and back is -3.
        assertEquals(3, natural.getDistance(at(s, 1), at(s, 4)));
        assertEquals(-3, natural.getDistance(at(s, 4), at(s, 1)));
        // Stepping past either end gives null instead of wrapping around.
        assertNull(natural.getRelative(natural.getLast(), 1));
        assertNull(natural.getRelative(natural.getFirst(), -1));
    }

    @Test
    void filteringIndexKeepsMatchedElementsOldAndNew() throws SeriesException {
        MemorySeries s = series(5);
        IndexSpec even = new FilteringIndexSpec() {
            public boolean matched(Object element) {
                return ((Integer) element) % 2 == 0;
            }
        };
        Index index = s.getIndex(even);
        // Asking again with the same spec object returns the same index.
        assertSame(index, s.getIndex(even));
        // Elements added after the index exists are filtered too: 5 is skipped and 6 is kept.
        s.addElement(5);
        s.addElement(6);
        assertEquals(List.of(0, 2, 4, 6), list(index));
        // Three steps after the first match (0) lands on the fourth match, 6.
        assertEquals(6, index.getElement(index.getRelative(index.getFirst(), 3)));
    }

    @Test
    void indexesDisposedWhileElementsAreAddedLeaveTheSeriesWhole() throws Exception {
        MemorySeries s = new MemorySeries();
        List<Throwable> failed = new Vector<>();
        Thread adder = new Thread(() -> {
            try {
                for (int i = 0; i < 100000; i++)
                    s.addElement(i);
            } catch (Throwable t) {
                failed.add(t);
            }
        });
        adder.start();
        // While the adder runs, indexes keep being created and disposed. The test passes only if
        // the adder threw nothing and every one of the 100000 elements reached the natural index.
        while (adder.isAlive()) {
            s.getIndex(new FilteringIndexSpec() {
                public boolean matched(Object element) { return true; }
            }).dispose();
        }
        assertEquals(List.of(), failed);
        assertEquals(100000, s.getNaturalOrderIndex().getCount());
    }

    @Test
    void rangeIndexCoversFirstUpToAndIncludingLast() throws SeriesException {
        MemorySeries s = series(10);
        // A range with both ends covers 2 to 5 inclusive and stays fixed. A range with only a
        // start grows as elements are added, so after adding 10 it holds 7 to 10.
        Index closed = s.getIndex(new RangeIndexSpec(at(s, 2), at(s, 5)));
        Index open = s.getIndex(new RangeIndexSpec(at(s, 7)));
        s.addElement(10);
        assertEquals(List.of(2, 3, 4, 5), list(closed));
        assertEquals(List.of(7, 8, 9, 10), list(open));
    }

    @Test
    void nMostRecentRegionGoesStaleOnAddAndRefreshes() throws SeriesException {
        MemorySeries s = series(10);
        BasicRegion region = new BasicRegion();
        List refs = new ArrayList();
        List elements = new ArrayList();
        region.init(refs, elements);
        // Keeps the 2 most recent elements, and the transform stores each one as "e" plus its
        // value.
        region.setRegionSpec(new RegionSpec().setPolicyNMostRecent(2).setElementTransform(o -> "e" + o));
        region.setIndex(s.getNaturalOrderIndex());
        // A new region is stale until its first refresh.
        assertTrue(region.isStale());
        region.refresh();
        assertFalse(region.isStale());
        // refresh includes both ends, so N most recent holds N+1 elements
        assertEquals(List.of("e7", "e8", "e9"), elements);
        // Adding an element makes the region stale. The refresh then slides the window by one,
        // from e7..e9 to e8..e10.
        s.addElement(10);
        assertTrue(region.isStale());
        region.refresh();
        assertFalse(region.isStale());
        assertEquals(List.of("e8", "e9", "e10"), elements);
        assertEquals(3, region.getCount());
        // The refs list runs alongside the elements list, so its last ref is the ref of element
        // 10.
        assertEquals(at(s, 10), refs.get(2));
    }
}
