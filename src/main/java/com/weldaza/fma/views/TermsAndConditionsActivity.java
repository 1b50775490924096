/*
 * Shows the terms and conditions screen; the application language is set after the base onCreate
 * and before the layout is inflated, so the layout is built afterwards.
 */
package com.weldaza.fma.views;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;

/**
 * Shows the terms and conditions of the app.
 */
public class TermsAndConditionsActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((Application) getApplication()).setApplicationLanguage();
		setContentView(R.layout.activity_terms_and_conditions);
	}
}
