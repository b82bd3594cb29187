/*
 * Tracks the signature as it is drawn and enables the accept button only after a long enough
 * gesture has ended.
 */
package com.lordalin.odisea.tester;

import android.gesture.GestureOverlayView;
import android.view.MotionEvent;

class FirmaGestureListener implements GestureOverlayView.OnGestureListener {

	final TesterActivity activity;
	
	FirmaGestureListener( TesterActivity activity ) {
		this.activity = activity;
	}
	
	public void onGesture( GestureOverlayView overlay, MotionEvent event ) {
		
	}
	public void onGestureCancelled( GestureOverlayView overlay, MotionEvent event ) {
		
	}
	public void onGestureEnded( GestureOverlayView overlay, MotionEvent event ) {
		activity.signature = overlay.getGesture();
		// A gesture shorter than 120 is cleared from the overlay and discarded, and the accept
		// button stays disabled.
		if ( activity.signature.getLength() < 120 ){
			overlay.clear(false);
			activity.signature = null;
		}
		activity.acceptButton.setEnabled( activity.signature != null );
	}
	public void onGestureStarted( GestureOverlayView overlay, MotionEvent event ) {
		// Starting a new stroke disables accept and drops the previous gesture until the stroke
		// ends.
		activity.acceptButton.setEnabled(false);
		activity.signature = null;
	}
}
