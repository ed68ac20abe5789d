/*
 * Runs property animations on views through ObjectAnimator: staggered entrances and exits over
 * every child of a ViewGroup, a grow-in for one view, and small static effects for swapping,
 * fading, shaking and squashing single views. Each animator is started at once and runs on its
 * own, so the methods return before any animation ends. The instance methods report progress by
 * name ("shootItIn", "shootItOut", "blobIn") to one AnimationListener. The only end callback comes
 * from shootItOut, which a caller can use to act after the exit. The static methods need no
 * instance or listener.
 */
package com.nornedex.marsh.signin;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

public class Animations {
	
	/**
	 * Must be set before shootItIn, shootItOut or blobIn is called, because they call it without a
	 * null check.
	 */
	private AnimationListener animListener;
	
	/**
	 * Receives the names above; only shootItOut calls onAnimationEnd.
	 */
	public interface AnimationListener{
        void onAnimationStart (String animName);
        void onAnimationEnd (String animName);
        
    }
	
	public void setAnimationListener(AnimationListener listener){
		animListener = listener;
	}
		
	/**
	 * Slides each child 600 pixels left while fading it out, each child starting 200 ms after the
	 * one before; the fade runs 200 ms longer than the slide. E.g. with duration 500 and
	 * startDelay 100, child 0 slides from 100 to 600 ms and fades until 800 ms, and child 1 starts
	 * at 300 ms.
	 */
	public void fadeOutLeft(ViewGroup viewGroup, int duration, int startDelay){
		int startOffSet = startDelay;

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(
					viewGroup.getChildAt(i), "alpha", new float[] { 1, 0 });
			fadeAnimator.setDuration(duration + 200);
			fadeAnimator.setStartDelay(startOffSet);
			fadeAnimator.start();
			
			ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(
					viewGroup.getChildAt(i), "translationX", new float[] { 0, -600 });
			translateAnimator.setDuration(duration);			
			translateAnimator.setStartDelay(startOffSet);
			translateAnimator.setInterpolator(new AnticipateInterpolator());
			translateAnimator.start();
			
			startOffSet += 200;
		}
	}
	
	/**
	 * Brings each child to a horizontal offset of 0 with overshoot, fading it in from 0 and
	 * shrinking it from double size past 0.8 to 1; children start 200 ms apart. The start callback
	 * fires once all animators are scheduled, not when the first one begins.
	 */
	public void shootItIn(ViewGroup viewGroup){
		int startOffSet = 0;

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(
					viewGroup.getChildAt(i), "alpha", new float[] { 0, 1 });
			fadeAnimator.setDuration(800);			
			fadeAnimator.setStartDelay(startOffSet);
			fadeAnimator.start();
			
			ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(
					viewGroup.getChildAt(i), "translationX", new float[] { 0 });
			translateAnimator.setDuration(100);			
			translateAnimator.setStartDelay(startOffSet);
			translateAnimator.setInterpolator(new OvershootInterpolator());
			translateAnimator.start();
						
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(
					viewGroup.getChildAt(i), "scaleX", new float[] { 2, 0.8f, 1 });
			scaleXAnimator.setDuration(500);			
			scaleXAnimator.setStartDelay(startOffSet);
			scaleXAnimator.start();
			
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(
					viewGroup.getChildAt(i), "scaleY", new float[] { 2, 0.8f, 1 });
			scaleYAnimator.setDuration(500);			
			scaleYAnimator.setStartDelay(startOffSet);
			scaleYAnimator.start();
			
			startOffSet += 200;
		}
		
		animListener.onAnimationStart("shootItIn");
	}
	
	/**
	 * Walks the children from last to first so the lower ones leave first; every child fades and
	 * shrinks to zero, and the durations grow with the child count.
	 */
	public void shootItOut(ViewGroup viewGroup, View selectedView){
		int startOffSet = 0;

		for (int i = viewGroup.getChildCount()-1; i >= 0; i--) {
			final View v = viewGroup.getChildAt(i);
			if (!v.equals(selectedView)){
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(
						v, "alpha", new float[] { 1, 0 });
				// Unselected children start 100 ms apart; e.g. with five children the fade lasts
				// 800 ms and the shrink 600 ms.
				fadeAnimator.setDuration(viewGroup.getChildCount()*100 + 300);			
				fadeAnimator.setStartDelay(startOffSet);
				fadeAnimator.start();
							
				ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(
						viewGroup.getChildAt(i), "scaleX", new float[] { 1, 0 });
				scaleXAnimator.setDuration((viewGroup.getChildCount()*100)+100);			
				scaleXAnimator.setInterpolator(new AnticipateInterpolator());
				scaleXAnimator.setStartDelay(startOffSet);
				scaleXAnimator.start();
				
				ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(
						viewGroup.getChildAt(i), "scaleY", new float[] { 1, 0 });
				scaleYAnimator.setDuration((viewGroup.getChildCount()*100)+100);			
				scaleYAnimator.setInterpolator(new AnticipateInterpolator());
				scaleYAnimator.setStartDelay(startOffSet);
				scaleYAnimator.start();
				
				startOffSet += 100;
			}
			else
			{
				// The selected view starts at once but runs longest. With five children it shrinks
				// over 1200 ms and fades over 1400 ms, so its shrink ends after the last
				// unselected one (delay 300 plus 600 ms).
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(
						v, "alpha", new float[] { 1, 0 });
				fadeAnimator.setDuration((viewGroup.getChildCount()*100)+900);			
				fadeAnimator.start();
			
				ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(
						viewGroup.getChildAt(i), "scaleX", new float[] { 1, 0 });
				scaleXAnimator.setDuration((viewGroup.getChildCount()*100)+700);
				scaleXAnimator.setInterpolator(new AnticipateInterpolator());
				// Only this listener reports "shootItOut", so the end callback fires once, when
				// the selected view's horizontal shrink finishes.
				scaleXAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						animListener.onAnimationStart("shootItOut");
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {}
					@Override
					public void onAnimationEnd(Animator arg0) {
						animListener.onAnimationEnd("shootItOut");							
					}
					@Override
					public void onAnimationCancel(Animator arg0) {}
				});

				scaleXAnimator.start();
			
				ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(
						viewGroup.getChildAt(i), "scaleY", new float[] { 1, 0 });
				scaleYAnimator.setDuration((viewGroup.getChildCount()*100)+700);			
				scaleYAnimator.setInterpolator(new AnticipateInterpolator());
				scaleYAnimator.start();
				}
		}
	}
	
	/**
	 * Grows the view from zero with overshoot and fades it in after the delay, and snaps
	 * translationX back to 0 over 100 ms. "blobIn" is reported at once, even while the delay is
	 * still pending.
	 */
	public void blobIn(View view, int duration, int delay){
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{0,1});
		scaleX.setDuration(duration);
		scaleX.setInterpolator(new OvershootInterpolator());
		scaleX.setStartDelay(delay);
		scaleX.start();
		
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{0,1});
		scaleY.setDuration(duration);
		scaleY.setInterpolator(new OvershootInterpolator());
		scaleY.setStartDelay(delay);
		scaleY.start();
		
		ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[] { 0 });
		translateAnimator.setDuration(100);			
		translateAnimator.setStartDelay(delay);
		translateAnimator.setInterpolator(new OvershootInterpolator());
		translateAnimator.start();
		
		ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0,1});
		fade.setDuration(duration);
		fade.setStartDelay(delay);
		fade.start();	
		
		animListener.onAnimationStart("blobIn");
	}
	
	/**
	 * Shrinks presentView over 150 ms, then grows newView over the next 150 ms, as newView's
	 * animators are delayed by exactly the first duration.
	 */
	public static void swap(final View presentView, final View newView){

		ObjectAnimator scaleX = ObjectAnimator.ofFloat(presentView, "scaleX", new float[]{1,0,0});
		scaleX.setDuration(150);
		scaleX.setInterpolator(new AnticipateInterpolator());
		scaleX.start();
		
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(presentView, "scaleY", new float[]{1,0,0});
		scaleY.setDuration(150);
		scaleY.setInterpolator(new AnticipateInterpolator());
		scaleY.start();
		
		ObjectAnimator scaleNewX = ObjectAnimator.ofFloat(newView, "scaleX", new float[]{0,0,1});
		scaleNewX.setDuration(150);
		scaleNewX.setInterpolator(new OvershootInterpolator());
		scaleNewX.setStartDelay(150);
		scaleNewX.start();
		
		ObjectAnimator scaleNewY = ObjectAnimator.ofFloat(newView, "scaleY", new float[]{0,0,1});
		scaleNewY.setInterpolator(new OvershootInterpolator());
		scaleNewY.setDuration(150);
		scaleNewY.setStartDelay(150);
		scaleNewY.addListener(new Animator.AnimatorListener() {
			// Visibility flips when newView starts growing, 150 ms in, after presentView's shrink
			// to zero has run its full length.
			@Override
			public void onAnimationStart(Animator arg0) {
				newView.setVisibility(View.VISIBLE);
				presentView.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			@Override
			public void onAnimationEnd(Animator arg0) {}
			@Override
			public void onAnimationCancel(Animator arg0) {}
		});
		scaleNewY.start();
	}
	
	/**
	 * Makes the view visible as the fade starts, so a view hidden by fadeOut can be brought back.
	 */
	public static void fadeIn(final View v){
		ObjectAnimator fade = ObjectAnimator.ofFloat(v, "alpha", new float[]{0,1});
		fade.setDuration(300);
		fade.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				v.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			@Override
			public void onAnimationEnd(Animator arg0) {}
			@Override
			public void onAnimationCancel(Animator arg0) {}
		});
		fade.start();
	}
	
	/**
	 * Hides the view only after the fade ends; as INVISIBLE it still takes up layout space.
	 */
	public static void fadeOut(final View v){
		ObjectAnimator fade = ObjectAnimator.ofFloat(v, "alpha", new float[]{1,0});
		fade.setDuration(300);
		fade.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {}
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			@Override
			public void onAnimationEnd(Animator arg0) {
				v.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {}
		});
		fade.start();
	}
	
	
	/**
	 * Shakes the view horizontally by 30, then 15 pixels each way, and returns it to 0 within 500
	 * ms.
	 */
	public static void shakeView(final View v){
		ObjectAnimator shake = ObjectAnimator.ofFloat(v, "translationX", new float[]{0,30,-30,15,-15,0});
		shake.setDuration(500);
		shake.start();
	}
	
	/**
	 * X and Y use different keyframes, so the view stretches wide, then squashes, before settling
	 * at normal size. Y starts at 1.2 rather than 1, so it jumps at the start.
	 */
	public static void morphView(View v){
		ObjectAnimator morphX = ObjectAnimator.ofFloat(v, "scaleX", new float[]{1,1.2f,0.9f,1});
		morphX.setDuration(300);
		morphX.start();
		
		ObjectAnimator morphY = ObjectAnimator.ofFloat(v, "scaleY", new float[]{1.2f,0.9f,0.9f,1});
		morphY.setDuration(300);
		morphY.start();
	}
	
	
}
