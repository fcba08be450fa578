package com.priletia.vmscity;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

/**
 * Renders the rows of one query as an HTML table with Ykode's table formatting and writes the
 * page to an .html file, whose path it returns.
 */
public class YkodeMini extends Ykode {

	String OutPutDirectoryPath = PubVar.AppSettings.AppContext.getFilesDir().getAbsolutePath() + "/" + PubVar.AppSettings.AppName + "/TagOutFiles";

	public String CreateTag(String sql, int flag, String TableName, String TagName) {
		String TotalHTML = "";
		try {
			VMS3DB db = new VMS3DB(PubVar.AppSettings.AppContext);
			// The format row Ykode reads from TAGNAMES: a plain table, all rows on one page.
			MatrixCursor FormatRow = new MatrixCursor(new String[]{"TAGTEMPLATE", "ADDTABLE", "NOTFOUNDMESSAGE", "NOOFROWS", "NOOFCOLS", "TDCOLOR1", "TDCOLOR2"});
			FormatRow.addRow(new Object[]{"", "1", "", "0", "0", "FFFFFF", "FFF8E5"});
			FormatRow.moveToFirst();
			Cursor rs = db.YkodeFireQuery(sql, YkodeDbError, null);
			TotalHTML = "<html><body><h3>" + TableName + "</h3>"
					+ SqlFormat(rs, FormatRow, new Hashtable<String, String>(), 1, true) + "</body></html>";
			FormatRow.close();
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			Logger.log("[YkodeMini]:[CreateTag]: " + e.toString(), true);
			TotalHTML = e.toString();
		}
		return CreateHTMLFile(TotalHTML, TableName);
	}

	private String CreateHTMLFile(String TotalHTML, String FileName) {
		try {
			File file = new File(OutPutDirectoryPath + "/" + FileName + ".html");
			file.getParentFile().mkdirs();
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, false));
			bufferedWriter.append(TotalHTML);
			bufferedWriter.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Logger.log("error in CreateHTMLFILE YKODEMINI" + e.toString(), true);
			return "";
		}
	}
}
