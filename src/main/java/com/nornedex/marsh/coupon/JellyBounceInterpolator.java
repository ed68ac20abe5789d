/*
 * Eases an animation from 0 to 1 with a decaying sine oscillation that settles at the end value,
 * and returns the endpoints 0 and 1 exactly.
 */
package com.nornedex.marsh.coupon;

import android.view.animation.Interpolator;

public class JellyBounceInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float ratio) {
		if (ratio == 0.0D) {
			return 0.0F;
		} else {
			if (ratio == 1.0D) {
				return 1.0F;
			} else {
				float period = 0.6F;
				float angularFactor = 8.482301F;
				float shift = period / 5F;
				// Exponentially decaying sine wave settling at 1
				return (float) Math.pow(2D, -10F * ratio) * (float) Math.sin((ratio - shift)
						* angularFactor / period) + 1.0F;
			}
		}
	}
}
