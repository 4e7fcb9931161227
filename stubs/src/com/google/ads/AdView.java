package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view: no ad service is reached here, so it is an empty view
 * that the layouts hold and the activities hide for a full version.
 */
public class AdView extends View {
	/**
	 * The SDK's view reads its ad attributes and loads an ad; this one only builds a plain View.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
