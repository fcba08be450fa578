package com.priletia.vmscity;

/**
 * Answers of the add-images dialog, delivered to the activity that shows it.
 */
public interface DialogClickListener {
	void onYesClick();
	void onNoClick();
}
