package com.priletia.vmscity;

import android.os.Bundle;

/**
 * Opened after a complaint is saved: shows the complaints added so far.
 */
public class Activity_ViewAdd extends ViewSqlTable {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("TABLE", "COMPLAINTS");
		super.onCreate(savedInstanceState);
	}
}
