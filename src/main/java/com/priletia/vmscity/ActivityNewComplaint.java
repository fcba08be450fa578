/*
 * Lets the user file a complaint of one type, which the previous screen passes in the intent as
 * "complaintid" and "complaintname". onCreate builds a TransactionID that ties together everything
 * made on this screen. The add-images dialog stores images under it, the pending-image label and
 * getImageCount read them back by it, Cancel deletes them by it, and SaveEntry writes it as
 * COMPLAINTNO. Save inserts one COMPLAINTS row with SYNCFLAG '0' only after validate passes, then
 * moves on to Activity_ViewAdd.
 */
package com.priletia.vmscity;

import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityNewComplaint extends FragmentActivity implements View.OnClickListener, DialogClickListener {

	ImageView iv;

	String sqlquery = "";
	String TransactionID = "";
	VMS3DB ComplaintDB = null;
	Cursor cursorSales = null;
	
	String ComplaintTypeID = "";
	String strComplaintName = "";
	String imageLocalPath = "";
	
	LocationService objLocation = null;
	
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			// AppContext is a shared global that other screens, such as Activity_ComplaintList,
			// use for database access, so it is pointed at this activity first.
			PubVar.AppSettings.AppContext = this;
			setContentView(R.layout.activity_complaint);

			ComplaintDB = new VMS3DB(PubVar.AppSettings.AppContext);

			ComplaintTypeID = "";
			strComplaintName = "";

			// Four digits from the mobile number (indexes 6 to 9) plus a 12-digit ddMMyyHHmmss
			// stamp give a 16-character ID. For the number 9876543210 the prefix is "3210". A
			// number shorter than 10 characters throws here, and the catch then skips the title
			// and logo set-up below.
			TransactionID = PubVar.Profile.MobileNumber.substring(6, 10) + 
							new SimpleDateFormat("ddMMyyHHmmss").format(new Date());
			
			iv = (ImageView) findViewById(R.id.activity_logo);		
			ComplaintTypeID = PubFun.GetIntentData("complaintid", getIntent());
			strComplaintName = PubFun.GetIntentData("complaintname", getIntent());

			((TextView) findViewById(R.id.activity_dashboard_title)).setText("New "+strComplaintName+" Complaint");
			
			// The type ID comes from the intent, so sqlEscapeString quotes it before it goes into
			// the query. The stored path picks the logo shown in iv.
			imageLocalPath = ComplaintDB.GetColValue("SELECT COMPLAINTIMAGELOCALPATH FROM COMPLAINTTYPE WHERE COMPLAINTTYPEID="+DatabaseUtils.sqlEscapeString(ComplaintTypeID));
			setImage(imageLocalPath,iv);
			
		} catch (Exception e) {
			Logger.Console("Error Opening/Creating New KYC " + e.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnAddImage:
            CallDialogAddImages();
			break;

		case R.id.btnCancel:
			// Removes the images stored for this TransactionID, so a cancelled complaint leaves
			// none behind.
			PubFun.DeleteImage(TransactionID, ComplaintDB);
			finish();
			break;
		case R.id.btnSave:
			if (validate()) {
				SaveEntry();
			} else {
				Toast.makeText(this, "Please make sure that you have enter proper complaint ",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	private boolean validate() {
		boolean valid = false;

		try {
			String ComplaintDescription = ((EditText) ActivityNewComplaint.this.findViewById(R.id.txtComplaintDescrption)).getText().toString();

			// More than three characters are needed: "abcd" passes and "abc" fails. If the field
			// lookup throws, the result stays false.
			if (ComplaintDescription.length() > 3) {
				valid = true;
			}

		} catch (Exception e) {
			Logger.log("error in validate $ActivityNewComplaints$" + e.toString(), true);
		}

		return valid;
	}

	private void CallDialogAddImages() {
		try {
			FragmentManager fm = getFragmentManager();
			dialog_addImages dialog = dialog_addImages.newInstance(String.valueOf(TransactionID));
			dialog.show(fm, "dialog");
		} catch (Exception e) {
			Logger.Console("[dialog_addImages]:[CallDialogAddImages]:" + e.toString());
		}
	}

	private void SaveEntry() {
		try {
			
			VMS3DB db = new VMS3DB(this);
			String InsertQuery = "";

			// The placeholders are filled by plain string replacement. CITYID is always "1" and
			// SYNCFLAG starts at '0'.
			InsertQuery = "Insert into COMPLAINTS "
					+ "(COMPLAINTID, CITYID, COMPLAINTNO, COMPLAINTTYPEID, COMPLAINTDESCRPTION, IMAGECOUNT, COMPLAINTDATE, SYNCFLAG) " +
					" values (NULL,'%%CITYID%%','%%COMPLAINTNO%%','%%COMPLAINTTYPEID%%','%%COMPLAINTDESCRPTION%%','%%IMAGECOUNT%%','%%COMPLAINTDATE%%','0') ";
			// Single quotes in the type ID are doubled for SQL. In the description (the text, then
			// " Location LandMark: ", then the landmark field) they become spaces before
			// PubFun.quote. The image count is read at save time, so it covers the images added
			// through the dialog up to now.
			InsertQuery = InsertQuery.replace("%%CITYID%%", "1")
					.replace("%%COMPLAINTNO%%", TransactionID)
					.replace("%%COMPLAINTTYPEID%%", ComplaintTypeID.replace("'", "''"))
					.replace("%%COMPLAINTDESCRPTION%%", PubFun.quote((((EditText) findViewById(R.id.txtComplaintDescrption)).getText().toString()+" Location LandMark: "+((EditText) findViewById(R.id.txtLandmark)).getText().toString()).replaceAll("'", " ")))
					.replace("%%IMAGECOUNT%%", getImageCount())
					.replace("%%COMPLAINTDATE%%", PubFun.GetDateTimeYMD());

			if (db.ExecuteQuery(InsertQuery) == false) {
				Toast.makeText(this, "error while inserting complaint", Toast.LENGTH_LONG)
						.show();
			} else {
				// The flag and the move to the next screen happen only after a successful insert.
				// On failure the user stays here with the form intact.
				PubVar.AppSettings.sendComplaint = true;
				Toast.makeText(this, "Your complaints is posted for further processing",
						Toast.LENGTH_LONG).show();
				
				Intent i = new Intent(this, Activity_ViewAdd.class);
				startActivity(i);
				finish();
				
			}

		} catch (Exception e) {
			Toast.makeText(this, "Error Saving, Please try again " + e.toString(), Toast.LENGTH_LONG).show();
			Logger.Console("Error Saving New KYC " + e.toString());
		}
	}

	private String getImageCount() {
		VMS3DB db = null;
		String imagecount = "0";
		try {
			db = new VMS3DB(this);
			// Counts the images rows whose complaintno equals this screen's TransactionID. If the
			// query throws, "0" is returned.
			imagecount = db.GetColValue("select count(*) from images where complaintno= "
					+ TransactionID);
		} catch (Exception e) {
			Logger.log("Error in getImageCount $ActivityNewComplaints$" + e.toString(), true);
		}
		return imagecount;

	}
	
	@Override
	public void onYesClick() {
		// Either answer refreshes the pending-image label from the images stored under
		// TransactionID.
		PubVar.ShowImageCount("COMPLAINT", TransactionID, ComplaintDB,
				((TextView) findViewById(R.id.txtpendingImages)));
	}

	@Override
	public void onNoClick() {
		PubVar.ShowImageCount("COMPLAINT", TransactionID, ComplaintDB,
				((TextView) findViewById(R.id.txtpendingImages)));
	}
	
	private void setImage(String fileLocalPath, ImageView imageView) {
		try {
			File f = new File(fileLocalPath);
			// A missing file leaves the layout's default image. Decode errors are only logged.
			if (f.exists()) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(f
						.getAbsolutePath()));
			}
		} catch (Exception e) {
			Logger.log("[NewImageWithDescription]:[setImage]: " + e.toString(), true);
		}
	}

}
