// Stand-in for the card OCR SDK's scan screen com.intsig.ccrengine.ISCardScanActivity (a camera
// device): it scans nothing and returns no card: RESULT_CANCELED, then finishes.
package com.intsig.ccrengine;

import android.app.Activity;
import android.os.Bundle;

public class ISCardScanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
