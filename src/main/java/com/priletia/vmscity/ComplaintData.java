package com.priletia.vmscity;

import android.database.Cursor;

/**
 * One COMPLAINTTYPE row of the complaint type list, read from the cursor's current row.
 */
public class ComplaintData {
	public String ComplaintID = "";
	public String ComplaintName = "";
	public String ComplaintImageLocalPath = "";

	public ComplaintData(Cursor cursorComplaintTypes) {
		ComplaintID = PubFun.isNULL(cursorComplaintTypes, "COMPLAINTTYPEID", "");
		ComplaintName = PubFun.isNULL(cursorComplaintTypes, "COMPLAINTNAME", "");
		ComplaintImageLocalPath = PubFun.isNULL(cursorComplaintTypes, "COMPLAINTIMAGELOCALPATH", "");
	}
}
