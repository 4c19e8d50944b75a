/*
 * Turns windows of mono samples into per-band magnitudes and an overall level. prepareCoefficients
 * is called once per sample rate. analyze is then called for each window with the same coefficient
 * array and a persistent previousBands array that carries the smoothing state between windows.
 */
package top.beldator.musictv.player.audio;

/** Pure DSP helpers for the spectrum analyzer. */
final class SpectrumMath {
    private static final double LOW_FREQUENCY_HZ = 55d;
    private static final double HIGH_FREQUENCY_HZ = 12_000d;
    private static final double LOG_NORMALIZER = Math.log1p(24d);

    private SpectrumMath() {
    }

    /** Space bands logarithmically and precompute the cosine recurrence coefficient of each Goertzel bin. */
    static void prepareCoefficients(int sampleRate, float[] coefficients) {
        // The top band is capped at 45% of the sample rate to stay below Nyquist. At 44100 Hz the
        // cap of 19845 exceeds 12000, so 12000 is used. At 16000 Hz the top drops to 7200.
        double highFrequency = Math.min(HIGH_FREQUENCY_HZ, sampleRate * 0.45d);
        double frequencyRatio = highFrequency / LOW_FREQUENCY_HZ;
        // Using at least 1 avoids division by zero when there is a single band, which then sits at
        // 55 Hz.
        int highestBandIndex = Math.max(1, coefficients.length - 1);
        for (int band = 0; band < coefficients.length; band++) {
            double interpolation = (double) band / highestBandIndex;
            // Band 0 lands at 55 Hz and the last band at highFrequency, with equal ratios between
            // neighbouring bands.
            double frequency = LOW_FREQUENCY_HZ * Math.pow(frequencyRatio, interpolation);
            coefficients[band] = (float) (2d * Math.cos(
                    2d * Math.PI * frequency / sampleRate));
        }
    }

    /**
     * Compute one window of Goertzel bands, log-normalized to 0..1 and smoothed into previousBands and
     * nextBands, and return the RMS level of the window.
     */
    static float analyze(
            float[] samples,
            int sampleCount,
            float[] coefficients,
            float[] previousBands,
            float[] nextBands) {
        double energy = 0d;
        for (int index = 0; index < sampleCount; index++) {
            float sample = samples[index];
            energy += sample * sample;
        }

        for (int band = 0; band < coefficients.length; band++) {
            float coefficient = coefficients[band];
            float previous = 0f;
            float twoPrevious = 0f;
            for (int index = 0; index < sampleCount; index++) {
                float current = samples[index] + coefficient * previous - twoPrevious;
                twoPrevious = previous;
                previous = current;
            }
            // Standard Goertzel power from the last two filter states. It is clamped at zero
            // because float rounding can make it slightly negative.
            double power = previous * previous + twoPrevious * twoPrevious
                    - coefficient * previous * twoPrevious;
            double magnitude = Math.sqrt(Math.max(power, 0d)) / sampleCount;
            // log1p(m*24)/log1p(24) maps a magnitude of 0 to 0 and 1 to 1, expanding quiet values.
            // Anything louder is clamped to 1.
            float raw = (float) Math.min(1d, Math.log1p(magnitude * 24d) / LOG_NORMALIZER);
            float previousBand = previousBands[band];
            // Bands rise quickly and fall slowly. Example: previous 0.2 and raw 0.6 give 0.4,
            // while previous 0.6 and raw 0.2 give 0.552.
            float alpha = raw > previousBand ? 0.50f : 0.12f;
            float smoothed = previousBand + (raw - previousBand) * alpha;
            previousBands[band] = smoothed;
            nextBands[band] = smoothed;
        }

        double rms = Math.sqrt(energy / sampleCount);
        // The RMS is scaled by 2.5 and capped at 1, so an RMS of 0.4 or more reads as full level.
        return (float) Math.min(1d, rms * 2.5d);
    }
}
