/*
 * Checks that SimpleLame.applyVolume works in place. Level 0 leaves the samples as they are, while
 * level 4 doubles them and clamps the results to the short range.
 */
package com.torridex.audiorecorder.lame;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SimpleLameTest {

    @Test
    public void applyVolumeLeavesLevelZeroAndRaisesAndClipsAbove() {
        short[] samples = {1000, -1000, 20000, -20000, 7};
        SimpleLame.applyVolume(samples, samples.length, 0);
        assertArrayEquals(new short[] {1000, -1000, 20000, -20000, 7}, samples);

        // The count of 4 leaves the fifth sample, 7, alone. 20000 doubled gives 40000, which
        // clamps to Short.MAX_VALUE.
        SimpleLame.applyVolume(samples, 4, 4);
        assertArrayEquals(new short[] {2000, -2000, Short.MAX_VALUE, Short.MIN_VALUE, 7}, samples);
    }
}
