/*
 * Keeps the app's local database and a remote server in step from a long-lived Android service.
 * onStartCommand starts one worker thread, kept in PubVar.MainTaskThread, which every 30 seconds
 * checks four due times: pull new complaint types, download their images, push unsent complaints
 * and their image files, and upload the log. Complaint rows and the log go through
 * VolleyWebService, and callbacks then run SQL templates whose %%NAME%% placeholders are filled
 * from JSON replies. Image files go over a raw socket framed by a fixed 1000-byte header.
 * Complaint and image rows get SYNCFLAG '1' only after the server confirms, so anything
 * unconfirmed is sent again in a later round.
 */
package com.priletia.vmscity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service only, since onBind returns null. The due-time fields below are read and written
 * only inside the worker thread's run loop.
 */
public class MasterService extends Service {

    /**
     * Directory for downloaded complaint-type images. It ends in '/', which getBitmapFromURL
     * relies on when it joins this prefix and the file name into the path it returns.
     */
    static final String OutPutProfilePath = PubVar.AppSettings.AppPath + "/ComplaintImages/";
    /**
     * Exact byte size of the header block SendImage writes before each file. GetHeaderData pads
     * its text with spaces to this many characters.
     */
    private static final int HeaderLength = 1000;
    /**
     * Frame markers: the header text starts with <vms>, and the file bytes are followed by </vms>,
     * after which the server sends its reply.
     */
    private static final String StartTransmeter = "<vms>";
    private static final String EndTransmeter = "</vms>";
    String TagQuery = "DELETE FROM TAGNAMES WHERE TAGNAME='%%TAGNAME%%' @@  "
            + "Insert Into TagNames(  UNIQUENO,TAGNAME,TAGTYPE,TAGVALUE,TAGTEMPLATE,NOTFOUNDMESSAGE,TAGDESCRIPTION,LASTMODIFIED,USERRIGHTS, "
            + "ADDTABLE,NOOFROWS,NOOFCOLS,TDCOLOR2,TDCOLOR1,DYQUERY,METATAGS,PAGETITLE,CATEGORIES,TAGID)  "
            + "Values ( '%%UNIQUENO%%', '%%TAGNAME%%', '%%TAGTYPE%%', '%%TAGVALUE%%', '%%TAGTEMPLATE%%', '%%NOTFOUNDMESSAGE%%', "
            + "'%%TAGDESCRIPTION%%', '%%LASTMODIFIED%%', '%%USERRIGHTS%%',  "
            + "'%%ADDTABLE%%', '%%NOOFROWS%%', '%%NOOFCOLS%%', '%%TDCOLOR2%%', '%%TDCOLOR1%%', '%%DYQUERY%%', '%%METATAGS%%', "
            + "'%%PAGETITLE%%', '%%CATEGORIES%%', '%%TAGID%%' )";
    /**
     * Insert template for a complaint type. PrepareQuery replaces each %%KEY%% with the JSON field
     * of the same name, ignoring case, so the JSON field IMAGEWEBPATH fills the
     * COMPLAINTIMAGEWEBPATH column. CITYID is always written as '1'. A placeholder with no
     * matching JSON key stays in the text as written.
     */
    final String ComplaintTypeInsert = "Insert Into COMPLAINTTYPE (COMPLAINTTYPEID, COMPLAINTNAME, DEPARTMENTNAME, DEPARTMENTADDRESS, DEPARTMENTNUMBER, INCHARGENAME, COMPLAINTIMAGEWEBPATH, DEPARTMENTEMAIL , CITYID)" + "values " +
            "('%%COMPLAINTTYPEID%%','%%COMPLAINTNAME%%', '%%DEPARTMENTNAME%%', '%%DEPARTMENTADDRESS%%', '%%DEPARTMENTNUMBER%%', '%%INCHARGENAME%%','%%IMAGEWEBPATH%%', '%%DEPARTMENTEMAIL%%', '1')";
    /**
     * Used by CheckComplaintList when the type id already exists locally. Two statements joined by
     * @@ are passed to ExecuteMultipleQuery. %%COMPLAINTTYPEID%% appears in both the SET and the
     * WHERE, so the row keeps its id.
     */
    final String UpdateComplaintType = "DELETE FROM COMPLAINTTYPE WHERE COMPLAINTTYPEID = '8' @@ " +
            "UPDATE COMPLAINTTYPE SET" + " " +
            "COMPLAINTTYPEID='%%COMPLAINTTYPEID%%'," +
            "COMPLAINTNAME= '%%COMPLAINTNAME%%'," +
            "DEPARTMENTNAME= '%%DEPARTMENTNAME%%', " +
            "DEPARTMENTADDRESS= '%%DEPARTMENTADDRESS%%', " +
            "DEPARTMENTNUMBER= '%%DEPARTMENTNUMBER%%', " +
            "INCHARGENAME= '%%INCHARGENAME%%'," +
            "COMPLAINTIMAGEWEBPATH= '%%IMAGEWEBPATH%%', " +
            "DEPARTMENTEMAIL= '%%DEPARTMENTEMAIL%%', " +
            "CITYID= '1' " +
            "where COMPLAINTTYPEID = '%%COMPLAINTTYPEID%%' ";
    /**
     * Selects unsent complaints. COMPLAINTID is aliased to ID because SyncDataToServer hands the
     * ID column back as IdValue, which fills %%ID%% in the post-sync update.
     */
    final String ComplaintUpload = "SELECT COMPLAINTID AS ID ,  CITYID, COMPLAINTNO, COMPLAINTTYPEID, COMPLAINTDESCRPTION as COMPLAINTTEXT, IMAGECOUNT, COMPLAINTDATE FROM COMPLAINTS WHERE SYNCFLAG= '0' ";
    /**
     * Runs only from the web-service callback after a success reply. A complaint that fails to
     * post keeps SYNCFLAG '0' and is selected again next round.
     */
    final String ComplaintUploadPostSync = "UPDATE COMPLAINTS SET SYNCFLAG = '1' WHERE COMPLAINTID = '%%ID%%'";
    // Built at each round, so the profile the worker loads and the upload time are current
    String ComplaintUploadWithImage() {
        // Every selected column becomes a name=value pair in the socket header, so these aliases
        // are the field names the server reads. ID and PATH are also read by TrySendingImageData
        // to pick the file. Rows with an empty IMAGEPATH are left out.
        return "SELECT " +
            "'SP_mycity_img' AS SPNAME, IMAGEID AS ID," +
            "'" + PubVar.Profile.MemberId + "'" + " AS USERID," +
            "'" + PubVar.Profile.AuthKey + "'" + " AS AUTHKEY, IMAGEPATH AS PATH," +
            " IMAGEENTRYDATE, LAT, LON, GPSTYPE,ACCURACY," +
            "'" + PubVar.Profile.MobileNumber + "'" + " AS MOBILENO, COMPLAINTNO " +
            "FROM IMAGES " +
            "WHERE SYNCFLAG='0' and LENGTH(IMAGEPATH)>0 ";
    }

    String ComplaintUploadWithImagePostSync() {
        // The time is taken when the string is built, just before TrySendingImageData runs, so
        // every image sent in one round gets the same UPLOADDATE. onPostSendImage fills %%ID%% for
        // each image.
        return "UPDATE IMAGES SET SYNCFLAG='1', UPLOADDATE= '" + PubFun.GetCurrentDateTime() + "' WHERE IMAGEID='%%ID%%'";
    }

    final String DeleteComplaintImageSql = "SELECT IMAGEID, IMAGEPATH FROM IMAGES WHERE SYNCFLAG = '1' or IMAGEPATH IS NULL";
    /**
     * Each due-time field below holds the next moment its job may run, not the time of its last
     * run. Because they start at 0, every job is due on the first pass. The intervals are 30
     * minutes (1,800,000 ms) for images and the log, 8 hours (28,800,000 ms) for complaint types,
     * and 24 hours (86,400,000 ms) for type images.
     */
    final long Interval_1Min = 60000;
    long UpdateImagesInterval = Interval_1Min * 30;
    long UpdateImagesLastTime = 0;
    final long sendLogInterval = Interval_1Min * 30;
    long LastLogSendTime = 0;
    final long UpdateComplaintTypeInterval = Interval_1Min * 60 * 8;
    long UpdateComplaintListLastTime = 0;
    final long ComplaintImageDownloadTime = Interval_1Min * 60 * 24;
    long UpdateComplaintImageDownloadTime = 0;
    /**
     * Set while the worker loop runs, and cleared when the loop exits or when the task is removed.
     */
    boolean MasterServiceTimerIsRunning = false;
    /**
     * Assigned in onStartCommand before the worker starts. The worker's database helpers and
     * network checks use it.
     */
    private Context ServiceContext;

    @Override
    public void onCreate() {

        super.onCreate();
        try {
            // Marks the service as running as soon as it is created. onStartCommand sets the flag
            // again and onDestroy clears it.
            PubVar.AppSettings.isMasterServiceRunning = true;
            Logger.Console("[MasterService] *MESSAGE* FOR $OnCreate$ :: Starting Master Service");

        } catch (Exception e) {
            Logger.log("[MasterService] *ERROR* IN $OnCreate$ :: error = " + e.toString(), true);
        }
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        try {
            Logger.Console("[MasterService] *MESSAGE* FOR $onLowMemory$ :: Running on Low Memory");
        } catch (Exception e) {
            Logger.log("[MasterService] *ERROR* IN $onLowMemory$ :: error = " + e.toString(), true);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        try {
            // Clearing authentication makes the worker's while condition fail. The interrupt wakes
            // the worker from its 30 second sleep; the InterruptedException is logged inside the
            // loop, which then exits on the cleared flag.
            if (PubVar.MainTaskThread.isAlive()) {
                PubVar.authentication = false;
                PubVar.MainTaskThread.interrupt();
                MasterServiceTimerIsRunning = false;
            }
            super.onTaskRemoved(rootIntent);
        } catch (Exception e) {
            Logger.log("[MasterService] *Error in $ontastremoved$*" + e.toString(), true);
        }

    }

    @Override
    public void onDestroy() {

        try {
            // Only the running flag changes here. The worker thread is not interrupted, so its
            // loop stops only when its own condition fails.
            PubVar.AppSettings.isMasterServiceRunning = false;
            Logger.Console("[MasterService] *MESSAGE* FOR $onDestory$ :: Destroying Master Service");
            super.onDestroy();
        } catch (Exception e) {
            Logger.log("[MasterService] *ERROR* IN $onDestory$ :: error = " + e.toString(), true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.Console("[MasterService] *MESSAGE* FOR $onStartCommand$ :: Start Command");
        try {
            // The flag is set before the worker check and cleared again in the catch if starting
            // fails.
            PubVar.AppSettings.isMasterServiceRunning = true;

            ServiceContext = this;

            // A new worker is started only when none exists or the previous one has ended, so
            // repeated start commands do not start a second loop while one is alive.
            if (PubVar.MainTaskThread == null) {

                StartMainTask();
            } else if (!PubVar.MainTaskThread.isAlive()) {

                StartMainTask();
            }

            Logger.Console("[MasterService] *MESSAGE* FOR $onStartCommand$ :: Master Service Created and All Services Initialized");

        } catch (Exception e) {
            PubVar.AppSettings.isMasterServiceRunning = false;
            Logger.log("[MasterService] *ERROR* IN $onStartCommand$ :: error = " + e.toString(), true);
        }
        // START_STICKY asks Android to recreate the service after it is killed. That calls
        // onStartCommand again, which restarts the worker.
        return START_STICKY;
    }

    private void UpdateLastSyncStatusDate(String TableName) {
        try {
            VMS3DB vmsdb = new VMS3DB(ServiceContext);
            vmsdb.ExecuteQuery("UPDATE SYNCMASTERSTATUS SET LastSyncDate='" + PubFun.GetCurrentDateTime() + "' where TABLENAME='" + TableName + "'");
        } catch (Exception ex) {
            Logger.log("Error in [UpdateSyncStatuDate] [MasterService]" + ex.toString(), true);
        }
    }

    private void StartMainTask() {
        // The worker is stored in the shared PubVar.MainTaskThread so that onStartCommand and
        // onTaskRemoved can check and stop it.
        PubVar.MainTaskThread = new Thread() {
            @Override
            public void run() {
                MasterServiceTimerIsRunning = true;


                // When no profile is loaded yet, the worker loads it itself and then sets
                // authentication. If a profile was already found, authentication is left as it is,
                // and the loop runs only if that flag is already true.
                if (!PubVar.Profile.ProfileFound) {
                    Logger.log("In MasterService StartMainTask ProfileFound is False.", true);
                    PubVar.Profile.GetProfileInfo(ServiceContext);
                    if (PubVar.Profile.ProfileFound) {
                        PubVar.authentication = true;
                    } else {
                        Logger.log("Very Critical Error, In MasterService StartMainTask Profile Was Not Found. Exiting StartMainTask.", true);

                    }
                }

                // Both flags are checked before each round, so clearing either one stops the
                // worker after its current round.
                while (PubVar.authentication && PubVar.Profile.ProfileFound) {
                    try {


                        // One timestamp is taken per round and compared with every due time.
                        long CurTime = PubFun.GetTimeMilliSecond();


                        if (!isInterrupted()) {
                            // The due time is pushed 8 hours ahead before the request is sent. A
                            // failing request therefore waits for the next window instead of
                            // repeating every 30 seconds.
                            if (CurTime > UpdateComplaintListLastTime && PubFun.Network.isDataEnable(ServiceContext)) {
                                UpdateComplaintListLastTime = PubFun.GetTimeMilliSecond() + UpdateComplaintTypeInterval;
                                ProcessTable("COMPLAINTTYPE", "WS_User_SYN_ComplaintType", ComplaintTypeInsert, "COMPLAINTTYPEID");
                            }

                            // && binds tighter than ||, so a set downloadImage flag forces the
                            // download at once even with data off, while the timed path needs data
                            // enabled. The download runs on its own thread and does not hold up
                            // this loop.
                            if (PubVar.downloadImage || CurTime > UpdateComplaintImageDownloadTime && PubFun.Network.isDataEnable(ServiceContext)) {
                                PubVar.downloadImage = false;
                                UpdateComplaintImageDownloadTime = CurTime + ComplaintImageDownloadTime;
                                StartFileDownloadThread("COMPLAINTIMAGEWEBPATH", "COMPLAINTIMAGELOCALPATH", "COMPLAINTTYPE", OutPutProfilePath, "COMPLAINTTYPEID");
                            }

                            // The same precedence applies: a set sendComplaint flag forces an
                            // upload. Complaint rows go first over the web service. The network
                            // type is then refreshed before TrySendingImageData reads the
                            // profile's Speed3G, Wifi and Speed2G flags.
                            if (PubVar.AppSettings.sendComplaint || CurTime > UpdateImagesLastTime && PubFun.Network.isDataEnable(ServiceContext)) {
                                PubVar.AppSettings.sendComplaint = false;
                                UpdateImagesLastTime = CurTime + UpdateImagesInterval;
                                SyncDataToServer(ComplaintUpload, ComplaintUploadPostSync, "WS_User_SYN_PostComplaints");
                                PubVar.Profile.Network.SetNetworkType(ServiceContext);
                                TrySendingImageData(ComplaintUploadWithImage(), ComplaintUploadWithImagePostSync());
                            }
                            // Unlike the jobs above, this due time is set after the call, from a
                            // fresh clock reading.
                            if (CurTime > LastLogSendTime && PubFun.Network.isDataEnable(ServiceContext)) {
                                SendLogData("ws_App_logdata");
                                LastLogSendTime = PubFun.GetTimeMilliSecond() + sendLogInterval;
                            }

                            // An interrupt during this sleep throws InterruptedException, which
                            // the catch below handles like any other error.
                            sleep(30000); // Sleep for 30 seconds

                        } else {
                            break;
                        }

                    } catch (Exception e) {
                        // Errors are logged and the loop goes on to its next round. It exits only
                        // through the while condition or the break.
                        Logger.log("[MasterService] *ERROR* IN $StartMainTask$ :: error = " + e.toString(), true);
                    }
                }

                MasterServiceTimerIsRunning = false;

            }
        };
        PubVar.MainTaskThread.setName("VMS_MasterServicethread");
        PubVar.MainTaskThread.start();
    }

    /**
     * Sends each unsent image row over the socket within a five minute budget (300,000 ms from the
     * start). Returns true if at least one image was sent and then marked synced. Nothing is sent
     * when none of the 3G, Wifi or 2G flags is set.
     */
    private Boolean TrySendingImageData(String query, String UpdateQuery) {
        Boolean SendSucess = false;
        try {

            if (PubVar.Profile.Network.Speed3G || PubVar.Profile.Network.Wifi || PubVar.Profile.Network.Speed2G) {

                long FinishTime = PubFun.GetTimeMilliSecond() + (Interval_1Min * 5);
                VMS3DB db = new VMS3DB(ServiceContext);

                Cursor cur = db.FireQuery(query);
                String ImageId = "0";
                String FilePath = "";

                // The current row is read before moveToNext is called, so this relies on FireQuery
                // returning a cursor already on its first row.
                do {
                    if (!(cur != null)) {
                        return SendSucess;
                    }
                    // Rows left after the time limit are skipped
                    if (PubFun.GetTimeMilliSecond() < FinishTime) {
                        ImageId = PubFun.isNULL(cur, "ID", "0");
                        FilePath = PubFun.isNULL(cur, "PATH", "");
                        // ID falls back to "0" when the column is null, and such rows are only
                        // logged.
                        if (ImageId.equalsIgnoreCase("0")) {
                            Logger.Console("Invalid ImageID - It is 0");
                        } else {
                            if (SendImage(ImageId, FilePath, cur, UpdateQuery)) {
                                SendSucess = true;
                            }
                        }
                    }
                } while (cur.moveToNext());

                cur.close();
                db.close();
            }

        } catch (Exception ex) {
            Logger.log("[MasterService]:[TrySendingImageData]: " + ex.toString(), true);
            SendSucess = false;
        }

        return SendSucess;
    }


    private void StartComplaintImageDownloadThread(final String WebImageColName, final String LocalImageColName) {

        Thread th = new Thread() {
            @Override
            public void run() {

                VMS3DB cd = new VMS3DB(MasterService.this);
                Cursor rs;

                try {

                    rs = cd.FireQuery("SELECT COMPLAINTTYPEID, " + WebImageColName + "  FROM COMPLAINTTYPE WHERE length(" + LocalImageColName + ") < 5 and length(" + WebImageColName + ")>5");

                    if (rs != null) {
                        do {

                            if (!(rs != null && rs.getCount() > 0)) {
                                return;
                            }
                            String DownloadRowid = PubFun.isNULL(rs, "COMPLAINTTYPEID", "0");
                            String Url = PubFun.isNULL(rs, WebImageColName, "");

                            if (Url.length() > 5) {
                                String imagePath = getBitmapFromURL(Url, OutPutProfilePath);

                                if (imagePath.length() > 1) {
                                    cd.ExecuteQuery("update COMPLAINTTYPE set " + LocalImageColName + "= '" + imagePath + "' where COMPLAINTTYPEID = '" + DownloadRowid + "'");
                                }
                            }

                        } while (rs.moveToNext());

                        rs.close();
                        rs = null;
                    }
                } catch (Exception e) {
                    Logger.log("Error in ConvertRowsWithFormat " + e.toString(), true);
                }


            }

        };
        th.setName("GalleryDownload");
        th.start();
    }

    /**
     * Generic downloader that runs on its own thread. It picks rows of TableName whose local
     * column holds under 5 characters and whose web column holds over 5, downloads each URL into
     * OutputFilePath, and writes the saved path back to the row keyed by uniqueIDColumn. Rows that
     * fail keep a short local path and are picked again on the next run.
     */
    private void StartFileDownloadThread(final String WebColName, final String LocalColName, final String TableName, final String OutputFilePath, final String uniqueIDColumn) {
        Thread th = new Thread() {


            @Override
            public void run() {
                VMS3DB cd = new VMS3DB(MasterService.this);
                Cursor rs;
                String WebPath;
                String uniqueId;

                try {

                    // Column and table names are joined straight into the SQL, so callers pass
                    // literal names.
                    rs = cd.FireQuery("SELECT " + WebColName + "," + uniqueIDColumn + "," + LocalColName + " FROM " + TableName + " WHERE length(" + LocalColName + ") < 5 and Length(" + WebColName + ")>5");
                    if (rs != null) {
                        do {
                            // An empty result returns at once, before any download.
                            if (!(rs != null && rs.getCount() > 0)) {
                                return;
                            }
                            WebPath = PubFun.isNULL(rs, WebColName, "");
                            uniqueId = PubFun.isNULL(rs, uniqueIDColumn, "");

                            if (WebPath.length() > 5) {
                                String imagePath = getBitmapFromURL(WebPath, OutputFilePath);
                                // getBitmapFromURL returns "" on any failure, including URLs
                                // shorter than 20 characters. Such URLs pass the length check
                                // above but are logged as errors here.
                                if (imagePath.length() > 1) {
                                    cd.ExecuteQuery("update " + TableName + " set " + LocalColName + "= '" + imagePath + "' WHERE " + uniqueIDColumn + "  = '" + uniqueId + "'");
                                } else {
                                    Logger.log("some error while downloading from server", true);
                                }
                            }

                        } while (rs.moveToNext());

                        rs.close();
                        rs = null;
                    }
                } catch (Exception e) {
                    Logger.log("Error in ConvertRowsWithFormat " + e.toString(), true);
                }


            }

        };
        th.setName("GalleryDownload");
        th.start();
    }

    /**
     * Sends one image. It connects to the profile's server with a 30 second timeout, writes the
     * header built from the cursor's current row, streams the file in 8000-byte chunks, writes
     * </vms>, and reads a two character reply. Only "ok" leads to onPostSendImage, and the result
     * is true only when that update also succeeds. A path of 5 characters or fewer, or a missing
     * file, returns false without connecting.
     */
    private Boolean SendImage(String ImageId, String FilePath, Cursor cur, String postsyncQuery) {
        Boolean SendSucess = false;
        Socket socket = new Socket();

        try {
            byte[] b;
            Logger.Console("Attempting to Send Image id " + ImageId);
            if (FilePath != null && FilePath.length() > 5) {
                // A "file:" URI prefix is removed so File gets a plain path; for example,
                // "file:/a/b.jpg" becomes "/a/b.jpg".
                if (FilePath.contains("file:")) {
                    FilePath = FilePath.replace("file:", "");
                }
                File file = new File(FilePath);

                if (file.exists()) {
                    byte[] HeaderData = GetHeaderData(cur);
                    socket.connect(new InetSocketAddress(PubVar.Profile.ServerIPAddress, PubVar.Profile.ServerPort), 30000);
                    OutputStream out = socket.getOutputStream();

                    // Exactly HeaderLength bytes are written whatever the header's byte length, so
                    // the server can read a fixed-size block before the file data starts.
                    out.write(HeaderData, 0, HeaderLength);
                    out.flush();

                    b = new byte[8000];
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

                    int NoRead;

                    try {

                        // read returns -1 at end of file, which ends the loop. Each chunk is
                        // flushed as soon as it is written.
                        while ((NoRead = bis.read(b)) > 0) {

                            out.write(b, 0, NoRead);
                            out.flush();

                        }
                        bis.close();
                    } catch (Exception ex) {
                        Logger.log("File Send Error id " + ImageId + " - " + ex.toString(), true);
                        try { bis.close(); } catch (Exception ignored) {}
                    }

                    out.write(EndTransmeter.getBytes(), 0, EndTransmeter.length());
                    out.flush();

                    // The server acknowledges with a two character reply
                    InputStreamReader inputstream = new InputStreamReader(socket.getInputStream());
                    BufferedReader in = new BufferedReader(inputstream);

                    char[] chrcount = {' ', ' '};
                    String recData = "";

                    // read may fill fewer than two characters. The unfilled slot keeps its space,
                    // so a reply of just "o" gives "o " and counts as a failure.
                    in.read(chrcount);
                    recData = String.valueOf(chrcount);

                    String resultFromServer = recData;
                    if (resultFromServer == null) {
                        resultFromServer = "";
                    }
                    if (resultFromServer.equals("ok")) {
                        Logger.Console("Send Data success id " + ImageId);
                        if (onPostSendImage(ImageId, postsyncQuery)) {
                            SendSucess = true;
                        }
                    } else {
                        Logger.Console("Send Data Error id " + ImageId + ". Ok not received " + resultFromServer);
                    }
                    inputstream.close();
                    inputstream = null;
                    in.close();
                    in = null;
                    socket.close();
                    if (out != null) {
                        out.close();
                        out = null;
                    }

                    resultFromServer = null;

                    recData = "";

                }
            }
        } catch (Exception ex) {
            Logger.log("[MasterService]:[SendImage]: " + ex.toString(), true);
            SendSucess = false;
        } finally {
            // Closing again in finally covers every early exit and exception. Closing a socket
            // that is already closed has no effect.
            try { socket.close(); } catch (Exception ignored) {}
        }

        return SendSucess;

    }

    /**
     * Builds "<vms>NAME=value&NAME=value..." from every column of the cursor's current row, with
     * null values as empty strings, then pads it with spaces to HeaderLength characters. For
     * example, a 180 character string gets 820 spaces. The '&' is added only once more than three
     * characters have been written; the image query's first pair, SPNAME=SP_mycity_img, already
     * passes that. A string longer than 1000 characters gets no padding, and SendImage writes only
     * its first 1000 bytes.
     */
    private static byte[] GetHeaderData(Cursor cur) {

        String headerData = "";
        String ColumnName = "";
        String ColumnValue = "";

        try {

            String[] ColumnNames = cur.getColumnNames();

            for (int i = 0; i <= ColumnNames.length - 1; i++) {
                ColumnName = ColumnNames[i];
                ColumnValue = PubFun.isNULL(cur, ColumnName, "");
                if (headerData.length() > 3) {
                    headerData = headerData + "&";
                }
                headerData = headerData + ColumnName + "=" + ColumnValue;
            }
            headerData = StartTransmeter + headerData;
            int StuffReq = HeaderLength - headerData.length();

            headerData = headerData + stuffCharacters(StuffReq, " ");

        } catch (Exception ex) {

            Logger.log("[MasterService]:[GetHeaderData]: " + ex.toString(), true);

        }
        return headerData.getBytes();
    }

    /**
     * Returns StuffReq spaces. A count of 0 gives an empty string. A negative count makes the
     * array allocation throw, which is caught, and the result is also an empty string.
     */
    private static String stuffCharacters(int StuffReq, String rplStr) {
        String fld = "";
        char[] chr;
        try {
            chr = new char[StuffReq];
            Arrays.fill(chr, ' ');
            fld = new String(chr);

        } catch (Exception e) {
            try {

                Logger.Console("Error stuffCharacters: " + e.toString());

            } catch (Exception ex) {

                Logger.log("[MasterService]:[stuffCharacters]: " + ex.toString(), true);
                fld = null;

            }

        }
        chr = null;

        return fld;
    }

    /**
     * Fills %%ID%% in the post-sync template, matching any case, and returns whether the update
     * ran. For example, id 42 turns WHERE IMAGEID='%%ID%%' into WHERE IMAGEID='42'.
     */
    protected boolean onPostSendImage(String ImageId, String Query) {
        boolean result = false;

        try {
            VMS3DB db = new VMS3DB(ServiceContext);
            Query = Query.replaceAll("(?i)%%ID%%", ImageId);
            result = db.ExecuteQuery(Query);

        } catch (Exception ex) {
            Logger.log("[MasterService]:[onPostSendImage]: " + ex.toString(), true);
            result = false;
        }
        return result;
    }

    private void DeleteImageFromSDCard(String Query, String TableName, String IdColName, String PathColName) {
        VMS3DB vdb;
        try {

            vdb = new VMS3DB(ServiceContext);
            Cursor cur = vdb.FireQuery(Query);
            if (cur != null && cur.getCount() > 0) {
                String FilePath = "";
                String idvalue;
                do {
                    if (!(cur != null)) {
                        return;
                    }
                    FilePath = PubFun.isNULL(cur, PathColName, "");
                    idvalue = PubFun.isNULL(cur, IdColName, "0");

                    if (TableName.equalsIgnoreCase("IMAGES")) {

                        if (FilePath.length() > 5) {
                            if (FilePath.contains("file:")) {
                                FilePath = FilePath.replace("file:", "");
                            }
                            File del = new File(FilePath);
                            if (del.exists()) {
                                del.delete();
                            }
                        }

                    }
                    vdb.ExecuteQuery("DELETE FROM " + TableName + " WHERE " + IdColName + " = '" + idvalue + "'");

                } while (cur.moveToNext());
                cur.close();
                cur = null;
                vdb.close();
                vdb = null;
            }
        } catch (Exception ex) {
            Logger.log("[MasterService]:[DeleteImageFromSDCard]: " + ex.toString(), true);
        }
    }

    /**
     * Downloads ImageUrl into the directory outputFileName and names the file after the text
     * following the last '/'. It returns the directory plus that name, or "" on failure. For
     * example, ".../img/a.png" is saved as a.png and OutPutProfilePath + "a.png" is returned. URLs
     * under 20 characters return "" without connecting.
     */
    public static String getBitmapFromURL(String ImageUrl, String outputFileName) {

        InputStream input;
        try {
            String imagePath = "";
            if (ImageUrl.length() < 20)
                return "";
            URL url = new URL(ImageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            int LastSlash = ImageUrl.lastIndexOf('/');
            imagePath = ImageUrl.substring(LastSlash + 1);
            File f = new File(outputFileName);
            // mkdir creates only the last directory level, so the parent path must already exist.
            if (!f.exists()) {
                f.mkdir();
            }

            copyInputStreamToFile(input, new File(outputFileName, imagePath));
            // a failed copy leaves no file, and "" tells the caller nothing was downloaded
            return new File(outputFileName, imagePath).exists() ? outputFileName + imagePath : "";
        } catch (IOException e) {
            Logger.log("[MasterService]:[getBitmapFromURL]: " + e.toString(), true);
            Log.e("getBmpFromUrl error: ", e.getMessage().toString());
            return "";
        }
    }

    /**
     * Copies in reads of up to 1024 bytes until read returns -1 (or 0), then closes both streams.
     * Errors are logged here rather than thrown, so callers learn of a failure only by checking
     * whether the file exists.
     */
    public static void copyInputStreamToFile(InputStream in, File file) {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            Logger.log("[MasterService]:[copyInputStreamToFile]: " + e.toString(), true);
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            file.delete();
        }
    }

    /**
     * Posts each row of Query as its own web-service request. The row's columns become URL
     * parameters next to page, AUTHKEY, mobileno and an empty zoneid; a column with one of those
     * names would replace that entry. The post-sync template and the row's ID travel in the second
     * map, which WebServiceCallBackObj reads back from its Parameter argument to mark the row
     * sent.
     */
    public void SyncDataToServer(String Query, final String PostSyncupdateQuery, String page) {
        try {
            VMS3DB db = new VMS3DB(ServiceContext);
            Cursor rs;
            rs = db.FireQuery(Query);
            // As in TrySendingImageData, the first row is read before moveToNext is called.
            do {
                if (!(rs != null)) {
                    return;
                }
                final Map<String, String> entityParams = new HashMap<String, String>();
                final Map<String, String> UrlParams = new HashMap<String, String>();

                UrlParams.put("page", page);
                UrlParams.put("AUTHKEY", getAuthKey().trim());
                UrlParams.put("mobileno", PubVar.Profile.MobileNumber);
                UrlParams.put("zoneid", "");
                for (String ColumnName : rs.getColumnNames()) {
                    UrlParams.put(ColumnName, PubFun.isNULL(rs, ColumnName, ""));
                }

                entityParams.put("PostSyncDataQuery", PostSyncupdateQuery);
                entityParams.put("IdValue", PubFun.isNULL(rs, "ID", ""));
                VolleyWebService.getInstance(this).FutureWebService(UrlParams, entityParams, page, this, WebServiceCallBackObj);

            } while (rs.moveToNext());

            rs.close();
            rs = null;
            db.close();
            db = null;

        } catch (Exception ex) {
            Logger.log("error in SyncDataToServer [MasterService]", true);
        }
    }

    /**
     * A reply that contains "success" anywhere, in any case, counts as accepted and runs the
     * post-sync update. Any other reply leaves the row unsynced for the next round. Tag
     * "SendSmsBulk@#" is only logged.
     */
    private VolleyWebService.VolleyWebServiceCallBack WebServiceCallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {

        @Override
        public void FuncWebServiceCalBack(String tag, String responce, int statusCode, Map<String, String> Parameter) {

            if (tag.equalsIgnoreCase("SendSmsBulk" + "@#")) {
                Logger.log("SMS sent", true);

            } else if (responce.length() > 0) {
                if (responce.toLowerCase().contains("success")) {

                    String PostSyncDataQuery = Parameter.get("PostSyncDataQuery");
                    String Key = Parameter.get("IdValue");
                    onPostWebserviceCommand(responce, PostSyncDataQuery, Key);
                } else {
                    Logger.Console("Server Data Posting Error Response " + tag + " : ");

                }

            } else {
                Logger.Console("Error Posting Data. Server Response is empty ");
            }
        }
    };

    /**
     * Fills the post-sync template first with every key of the JSON reply and then with the row id
     * for %%ID%%. Single quotes are doubled, and quoteReplacement keeps $ and \ in values literal.
     * A reply key named ID would fill %%ID%% before Key does. For example, ComplaintUploadPostSync
     * with Key "17" ends in WHERE COMPLAINTID = '17'. If the reply is not valid JSON, nothing runs
     * and the row stays unsynced.
     */
    private void onPostWebserviceCommand(String result, String PostSyncDataQuery, String Key) {

        try {
            String key = "";
            String value = "";

            JSONObject jsonObj = PubFun.GetJsonObject(result);

            if (jsonObj != null) {
                VMS3DB db = new VMS3DB(ServiceContext);
                Iterator<?> keys = jsonObj.keys();

                while (keys.hasNext()) {
                    key = (String) keys.next();
                    value = jsonObj.getString(key).replace("'", "''");
                    PostSyncDataQuery = PostSyncDataQuery.replaceAll("(?i)%%" + key + "%%", Matcher.quoteReplacement(value));
                }

                PostSyncDataQuery = PostSyncDataQuery.replaceAll("(?i)%%ID%%", Key);
                db.ExecuteMultipleQuery(PostSyncDataQuery);
            }
        } catch (Exception ex) {
            Logger.log("[MasterSerivc]:[onPostWebserviceCommand]: " + ex.toString(), true);

        }

    }

    /**
     * Routes a pull reply by the table name that ProcessTable stored in Parameter. Complaint types
     * go through the insert-or-update path; any other table goes through ProcessJsonData with the
     * template stored alongside. An empty reply is ignored.
     */
    private VolleyWebService.VolleyWebServiceCallBack ProcessTable_PostExecute = new VolleyWebService.VolleyWebServiceCallBack() {

        @Override
        public void FuncWebServiceCalBack(String tag, String responce, int statuscode, Map<String, String> Parameter) {

            try {
                VMS3DB db;
                db = new VMS3DB(ServiceContext);


                if (responce.length() > 0) {


                    if (Parameter.get("Tablename").equalsIgnoreCase("COMPLAINTTYPE")) {
                        int recCount = ProcessComplaintListData(db, responce);
                        // new types get their images in the next round
                        if (recCount > 0) PubVar.downloadImage = true;
                    } else {

                        ProcessJsonData(db, responce, Parameter.get("InsertQuery"));
                    }

                }

            } catch (Exception ex) {
                Logger.logError("Error SendLogData_postexecute:", ex);
            }
        }

    };

    /**
     * Asks the server for rows of TableName newer than the local maximum of IdColumn. It sends "0"
     * when the table is empty or IdColumn is blank, and sends 12 when the largest local id is 12.
     * The reply is handled in ProcessTable_PostExecute, so the return value does not count rows:
     * it is 0 once the request is handed over, and -1 only if building the request throws.
     */
    private int ProcessTable(String TableName, String Page, final String InsertQuery, String IdColumn) {
        int recCount = 0;
        VMS3DB db = new VMS3DB(ServiceContext);
        try {
            Map<String, String> Parameter = new HashMap<String, String>();
            final Map<String, String> UrlParams = new HashMap<String, String>();

            UrlParams.put("page", Page);

            // AppVerNo is refreshed from the installed package's versionCode and sent as ver.
            PubVar.AppSettings.AppVerNo = String.valueOf((getPackageManager().getPackageInfo(getPackageName(), 0)).versionCode);
            if (IdColumn.length() > 0) {
                String IdValue = PubFun.IsNull(db.GetColValue("Select max(" + IdColumn + ") from " + TableName));
                UrlParams.put("id", IdValue.length() == 0 ? "0" : IdValue);
            } else {
                UrlParams.put("id", "0");
            }
            Parameter.put("Tablename", TableName);
            Parameter.put("InsertQuery", InsertQuery);
            UrlParams.put("page", Page);
            UrlParams.put("authkey", getAuthKey().trim());
            UrlParams.put("mobileno", PubVar.Profile.MobileNumber);
            UrlParams.put("ver", PubVar.AppSettings.AppVerNo);
            UrlParams.put("page", Page);

            VolleyWebService.getInstance(this).FutureWebService(UrlParams, Parameter, Page, this, ProcessTable_PostExecute);

        } catch (Exception ex) {
            Logger.log("[ProcessTable MasterService] " + TableName + ex.toString(), true);
            recCount = -1;
        }
        return recCount;
    }

    /**
     * Returns -1 for unparseable JSON, a result other than "success", or a missing data array.
     * Otherwise it counts rows with a non-empty COMPLAINTTYPEID, each upserted through
     * CheckComplaintList. A row without that key throws and ends the loop, and the count reached
     * so far is returned. For example, with three rows where the second lacks the key, the result
     * is 1.
     */
    private int ProcessComplaintListData(VMS3DB db, String Results) {

        int recCount = -1;
        try {
            JSONObject json = PubFun.GetJsonObject(Results);
            if (json == null)
                return -1;
            if (PubFun.GetJsonStr(json, "result").equals("success")) {

                JSONArray jsonArray = PubFun.GetJsonArray(json, "data");
                if (jsonArray == null) {
                    return -1;
                } else {
                    recCount = 0;

                    for (int a = 0; a <= jsonArray.length() - 1; a++) {

                        JSONObject cObj = jsonArray.getJSONObject(a);

                        if (cObj.length() > 0) {

                            String idData = cObj.getString("COMPLAINTTYPEID");

                            if (idData != null) {
                                if (idData.length() > 0) {
                                    CheckComplaintList(idData, cObj);
                                    recCount = recCount + 1;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.log("[MasterService] *ERROR* IN $ProcessJsonData$ :: error = " + Results + ex.toString(), true);
        }
        return recCount;
    }

    /**
     * Picks the insert template when no local row has this id, and the update template otherwise,
     * then fills it from cObj and runs it. Single quotes in the id are doubled for the lookup.
     */
    private void CheckComplaintList(String Id , JSONObject cObj) {
        try {
            Cursor rsMaxIdValue;
            VMS3DB db = new VMS3DB(ServiceContext);

            String ChkValue = "select * From COMPLAINTTYPE where COMPLAINTTYPEID ='" + Id.replace("'", "''") + "'";
            rsMaxIdValue = db.FireQuery(ChkValue);

            String Query;

            if (rsMaxIdValue ==  null || rsMaxIdValue.getCount() <= 0 ) {

                Query = PrepareQuery(cObj, ComplaintTypeInsert);
            } else {

                Query = PrepareQuery(cObj, UpdateComplaintType);
            }


            db.ExecuteMultipleQuery(Query);
        } catch (Exception ex) {

            Logger.log("error in [MasterService]  $checkChildDataExists$ " + ex.toString(), true);

        }

    }

    /**
     * Returning null means clients cannot bind; the service can only be started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Applies Query to each row of data and counts the statements that ran. A row is skipped when
     * its prepared text is empty (an empty object or an error) or unchanged from the template (no
     * key matched a placeholder). Returns 0 when result is not "success", and -1 for bad JSON or a
     * missing data array.
     */
    private static int ProcessJsonData(VMS3DB db, String Results, String Query) {
        int recCount = -1;
        try {
            JSONObject json = PubFun.GetJsonObject(Results);
            if (json == null)
                return -1;
            if (PubFun.GetJsonStr(json, "result").equals("success")) {

                JSONArray jsonArray = PubFun.GetJsonArray(json, "data");
                if (jsonArray == null) {
                    return -1;
                } else {

                    recCount = 0;

                    for (int a = 0; a <= jsonArray.length() - 1; a++) {
                        JSONObject cObj = jsonArray.getJSONObject(a);
                        String PreparedQuery = PrepareQuery(cObj, Query);

                        if (PreparedQuery.length() > 0) {
                            if (!PreparedQuery.equals(Query)) {
                                if (db.ExecuteMultipleQuery(PreparedQuery)) {
                                    recCount = recCount + 1;
                                }
                            }
                        }
                    }
                }
            } else {
                return 0;
            }

        } catch (Exception ex) {
            Logger.log("[MasterService] *ERROR* IN $ProcessJsonData$ :: error = " + Results + ex.toString(), true);
        }

        return recCount;
    }

    /**
     * Replaces %%key%% for every key of cObj, ignoring case, with the value's single quotes
     * doubled; for example, Road's edge becomes Road''s edge inside the quotes. Returns "" for an
     * empty object or on any error, which callers treat as nothing to run.
     */
    private static String PrepareQuery(JSONObject cObj, String Query) {
        try {

            Iterator<?> keys;

            String key = "";
            String value = "";

            keys = cObj.keys();

            if (cObj.length() <= 0)
                return "";
            while (keys.hasNext()) {
                key = (String) keys.next();
                value = PubFun.GetJsonStr(cObj, key).replace("'", "''");
                Query = Query.replaceAll("(?i)%%" + key + "%%", Matcher.quoteReplacement(value));
            }

        } catch (Exception ex) {
            Query = "";
            Logger.log("[MasterSerivce] *ERROR* IN $PrepareQuery$ :: query = " + " error = " + ex.toString(), true);
        }

        return Query;
    }


    /**
     * Uploads the log text from extract as the type parameter, with single quotes removed,
     * together with the auth key, IMEI and app version. When the log file is missing, the text
     * sent is the "No Log Data File Found" message.
     */
    private void SendLogData(String page) {

        String postData = extract();
        Map<String, String> Parameter = new HashMap<String, String>();

        String str = postData.replace("'", "");
        try {
            Parameter.put("page", page);
            Parameter.put("Authkey", getAuthKey().trim());
            Parameter.put("IMEI", PubVar.getIMEI(ServiceContext));
            Parameter.put("verstionNo", String.valueOf((getPackageManager().getPackageInfo(getPackageName(), 0)).versionCode));
            Parameter.put("type", str);


            VolleyWebService.getInstance(this).FutureWebService(Parameter, null, page, this, SendLogData_PostExecute);

        } catch (Exception e) {
            Logger.logError("Error SendLog:  ", e);
        }

    }

    /**
     * Deletes the log file only when the reply equals "success", ignoring case. Any other reply
     * keeps the file for the next upload 30 minutes later.
     */
    private VolleyWebService.VolleyWebServiceCallBack SendLogData_PostExecute = new VolleyWebService.VolleyWebServiceCallBack() {
        @Override
        public void FuncWebServiceCalBack(String tag, String responce, int statuscode, Map<String, String> Parameter) {

            if (tag.equalsIgnoreCase("ws_App_logdata")) {
                try {
                    if (responce.equalsIgnoreCase("success")) {
                        File file = new File(PubVar.AppSettings.AppLogFilePath);
                        file.delete();
                        Logger.log("SendLog onPostExecute :SUCCESS", true);

                    } else {
                        Logger.log("SendLog Result Empty File not deleted ", true);
                    }
                } catch (Exception e) {
                    Logger.logError("Error SendLogData_postexecute:", e);
                }
            }
        }
    };

    /**
     * Reads at most the first 1000 lines of the log and then keeps only its last 10,240
     * characters, with a note of how many were cut. For example, 15,000 characters become
     * "Truncating Extra Log 4760 Bytes", a newline, and the last 10,240 characters.
     */
    public static String extract() {
        String result = "";
        File file = new File(PubVar.AppSettings.AppPath, PubVar.AppSettings.AppLogFileName);
        if (!file.exists()) {
            result = "No Log Data File Found";
            return result;
        }
        try {
            FileInputStream stream = new FileInputStream(file);
            //Get the text of the stream
            result = convertStreamToString(stream);
            //always close your stream
            stream.close();

            // Keep only the last part of the log
            int maxLogFileSize = (1024 * 10);
            if (result.length() > maxLogFileSize) {
                String TruncMsg = "Truncating Extra Log " + (result.length() - maxLogFileSize) + " Bytes";
                result = TruncMsg + "\n" + result.substring(result.length() - maxLogFileSize);
            }

        } catch (Exception ex) {
            Logger.logError("Extract", ex);
        }
        return result;
    }

    /**
     * Appends "\n" after each line and stops after 1000 lines. A read error is logged and the text
     * read so far is returned. The caller closes the stream.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {

        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int LineCount = 0;
            while ((line = reader.readLine()) != null && LineCount < 1000) {
                sb.append(line).append("\n");
                LineCount = LineCount + 1;
            }

        } catch (Exception ex) {
            Logger.logError("Error ConverStreamToString ", ex);
        }

        return sb.toString();

    }

    /**
     * Returns the cached key, reloading it from the SETUP table when it is null, empty or "1111".
     * The null test comes first, so the other checks never see null. On any error "1111" is
     * returned, which makes the next call try the database again.
     */
    private String getAuthKey() {
        try {
            if (PubVar.Profile.AuthKey == null || PubVar.Profile.AuthKey.equalsIgnoreCase("1111") || PubVar.Profile.AuthKey.isEmpty()) {
                VMS3DB cd = new VMS3DB(this);
                PubVar.Profile.AuthKey = cd.GetColValue("SELECT AUTHKEY FROM SETUP");
                return PubVar.Profile.AuthKey;
            } else {
                return PubVar.Profile.AuthKey;
            }
        } catch (Exception ex) {
            Logger.Console("error in getTeacherid" + ex.toString());
            return "1111";
        }

    }

}
