package com.buongiorno.wrapper;

import android.view.MotionEvent;

import fr.jalrevan.wrapper.PXWrapperMainActivityV2;

/**
 * The game screen's base: runs the purchase wrapper and hands it every touch first. A touch that
 * opens the purchase popup is consumed.
 */
public class SuperStartActivity extends PXWrapperMainActivityV2 {

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the wrapper takes the touch, the views below never receive it.
		return PXWrapperMainActivityV2.onTouch(event) || super.dispatchTouchEvent(event);
	}
}
