/*
 * Displays the about layout when created; it holds no state and handles no input or menu of its
 * own.
 */
package org.belmebex.cachecleaner.ng;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's icon and name.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
