/*
 * Holds the complaint key in its arguments and asks whether to add a photo. NO calls the
 * activity's onNoClick at once. YES builds a unique file path, starts the camera with that path as
 * its output and sets WaitingForCamera, which keeps onDismiss from removing the fragment before
 * the result arrives. onActivityResult compresses the picture and inserts the IMAGES row only when
 * the camera succeeded and the file exists. It then calls onYesClick and dismisses. The hosting
 * activity must implement DialogClickListener, or the casts throw.
 */
package com.priletia.vmscity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Asks whether to add an image to the complaint whose key it is given. Yes takes a photo with the
 * camera and stores it in IMAGES under that key with the current fix; both answers are passed on
 * to the activity's DialogClickListener.
 */
public class dialog_addImages extends DialogFragment {

	/**
	 * Request code checked in onActivityResult to recognise the camera's result.
	 */
	static final int CAMERA_REQUEST = 1001;
	String TransactionID = "";
	String strImagePath = "";
	boolean WaitingForCamera = false;

	/**
	 * The key travels in the arguments Bundle instead of a field, so it is still there when the
	 * fragment is recreated.
	 */
	public static dialog_addImages newInstance(String TranID) {
		dialog_addImages dialog = new dialog_addImages();
		Bundle args = new Bundle();
		args.putString(PubVar.TRAN_ID_KEY, TranID);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TransactionID = getArguments().getString(PubVar.TRAN_ID_KEY);
		return new AlertDialog.Builder(getActivity())
				.setTitle("Add Image")
				.setMessage("Do you want to add an image to this complaint?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TakePicture();
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((DialogClickListener) getActivity()).onNoClick();
					}
				}).create();
	}

	private void TakePicture() {
		try {
			File ComplaintImages = new File(PubVar.AppSettings.AppPath + "/ComplaintImages");
			ComplaintImages.mkdirs();
			// The name has the form <key>_<milliseconds>.jpg, so two photos for the same complaint
			// get different files.
			strImagePath = ComplaintImages + "/" + TransactionID + "_" + PubFun.GetTimeMilliSecond() + ".jpg";
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(strImagePath)));
			startActivityForResult(camera, CAMERA_REQUEST);
			// The flag is set only after the camera started. If the start throws, the flag stays
			// false and the dialog dismisses normally.
			WaitingForCamera = true;
		} catch (Exception e) {
			Logger.log("[dialog_addImages]:[TakePicture]: " + e.toString(), true);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The fragment stays while the camera runs, so that it receives the picture.
		if (!WaitingForCamera) {
			super.onDismiss(dialog);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// A cancelled camera or a missing file skips the compress and save, but onYesClick
			// below still runs.
			if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK && new File(strImagePath).exists()) {
				PubVar.Profile.compressImage(strImagePath);
				SaveImage();
			}
			((DialogClickListener) getActivity()).onYesClick();
		} catch (Exception e) {
			Logger.log("[dialog_addImages]:[onActivityResult]: " + e.toString(), true);
		}
		// The flag is cleared before dismiss so that onDismiss reaches super and the fragment is
		// removed.
		WaitingForCamera = false;
		dismiss();
	}

	private void SaveImage() throws Exception {
		VMS3DB db = new VMS3DB(getActivity());
		String InsertQuery = "Insert into IMAGES (IMAGEID, COMPLAINTNO, IMAGEPATH, IMAGEENTRYDATE, LAT, LON, GPSTYPE, ACCURACY, SYNCFLAG) "
				+ "values (NULL, ?, ?, ?, ?, ?, ?, ?, '0')";
		// The seven values bind to the ? placeholders in order. LAT, LON, GPSTYPE and ACCURACY are
		// whatever PubVar.GPS holds at save time, turned into strings, so a latitude of 18.5204 is
		// stored as "18.5204".
		db.open().execSQL(InsertQuery, new Object[]{TransactionID, strImagePath, PubFun.GetDateTimeYMD(),
				String.valueOf(PubVar.GPS.CurrentLat), String.valueOf(PubVar.GPS.CurrentLon),
				PubVar.GPS.CurrentGpsProvider, String.valueOf(PubVar.GPS.Accuracy)});
		db.close();
	}
}
