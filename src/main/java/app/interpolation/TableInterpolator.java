/*
 * Maps an animation fraction onto a curve given as evenly spaced samples, interpolating linearly
 * between neighbours and clamping to 0 and 1 outside (0, 1).
 */
package app.interpolation;

import android.view.animation.Interpolator;

public abstract class TableInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    public TableInterpolator(float[] values) {
        this.values = values;
        step = 1f / (values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) {
            return 1f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // With 5 samples, step is 0.25. Input 0.6 gives position 2 and weight 0.4, so the result
        // is values[2] + 0.4 × (values[3] − values[2]).
        int position = Math.min((int) (input * (values.length - 1)), values.length - 2);
        float quantized = position * step;
        float diff = input - quantized;
        float weight = diff / step;
        return values[position] + weight * (values[position + 1] - values[position]);
    }
}
