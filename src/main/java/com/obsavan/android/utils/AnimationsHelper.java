/*
 * Shows or hides a view by sliding it vertically by its own height over 300 ms, with an
 * accelerating curve.
 */
package com.obsavan.android.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationsHelper {

	public static void expandOrCollapse(final View view, boolean expand) {
		TranslateAnimation anim;
		if(expand) {
			// Starts one full height above its resting place; a view with height zero gets a zero
			// offset and simply appears.
			anim = new TranslateAnimation(0, 0, -view.getHeight(), 0);
			view.setVisibility(View.VISIBLE);
		} else {
			anim = new TranslateAnimation(0, 0, 0, -view.getHeight());
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hidden only once the slide ends, so the view stays visible while it moves up
					// out of place.
					view.setVisibility(View.GONE);
				}
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
			});
		}
		anim.setDuration(300);
		anim.setInterpolator(new AccelerateInterpolator(0.5f));
		view.startAnimation(anim);
	}
}
