package com.evvivo.common.services.sensors.internal;

/**
 * Smooths sensor values: each output moves by a share of its distance to the new input.
 */
class LowPassFilter {

    private final float alpha;

    /**
     * @param percent the share of the new input taken at each step, in percent
     */
    LowPassFilter(int percent) {
        this.alpha = percent / 100f;
    }

    void filter(float[] input, float[] output) {
        for (int i = 0; i < input.length && i < output.length; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
    }
}
