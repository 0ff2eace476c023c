/*
 * Checks IntroDb.load, which gives an intro as start and end milliseconds for a series id, season
 * and episode, or null. It also checks active, which decides whether skipping is offered at a
 * playback position within a known duration.
 */
package com.rentalin.tv.torrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentalin.tv.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroDbTest {
    @Before
    public void start() throws Exception { StandIns.start(); }

    @Test
    public void episodeIntroIsSkippableWhilePlayingInsideIt() {
        long[] range = IntroDb.load("tt2000002", 1, 1);
        assertArrayEquals(new long[] {45_000, 110_000}, range);
        // Active from the start inclusive to the end exclusive, so 45000 is inside and 110000 is
        // not.
        assertTrue(IntroDb.active(range, 45_000, 3_120_000));
        assertFalse(IntroDb.active(range, 110_000, 3_120_000));
        // At 60000 inside the range it is still false when the duration is 100000, because the
        // range ends at 110000, past the end.
        assertFalse(IntroDb.active(range, 60_000, 100_000));
    }

    @Test
    public void onlyValidIdsAndRangesAreUsed() {
        // An episode key with the imdb: prefix names the same series.
        assertArrayEquals(new long[] {30_500, 95_500}, IntroDb.load("imdb:tt2000002:1:2", 1, 2));
        assertNull(IntroDb.load("tt2000002", 3, 1));   // unknown: 404
        assertNull(IntroDb.load("tt2000002", 2, 1));   // longer than ten minutes
        // Season zero and an id without the tt prefix both give null.
        assertNull(IntroDb.load("tt2000002", 0, 1));
        assertNull(IntroDb.load("2000002", 1, 1));
    }
}
