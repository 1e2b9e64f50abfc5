/*
 * Reduces 16-bit samples to blockCount [max, min] pairs, one per equal-size block.
 */
package com.minezo.audioeditor;

import java.util.Arrays;

public final class SamplingUtils {

    public static short[][] getExtremes(short[] samples, int blockCount) {
        short[][] result = new short[blockCount][];
        // Integer division drops the remainder: 10 samples in 3 blocks gives 3 per block, so
        // sample 9 is never read; blockCount 0 throws ArithmeticException.
        int samplesPerBlock = samples.length / blockCount;

        for (int i = 0; i < blockCount; i++) {
            short[] channel = Arrays.copyOfRange(samples, i * samplesPerBlock, Math.min((i + 1) * samplesPerBlock, samples.length));
            short min = Short.MAX_VALUE;
            short max = Short.MIN_VALUE;
            for (short current: channel) {
                min = (short) Math.min(min, current);
                max = (short) Math.max(max, current);
            }
            result[i] = new short[] {max, min};
        }

        return result;
    }
}
