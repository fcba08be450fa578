/*
 * Robolectric tests that drive the app's screens through clicks, dialog buttons and started
 * intents against the app's real local database. Each test starts from the state the base class
 * resets. Rows are set up with sql(), and results are checked in view contents, started intents
 * and services, toasts, web view URLs, written HTML files and rows read back through VMS3DB. The
 * jobs are exercised in the order a user meets them, from first launch through the dashboard and
 * reports to filing a complaint with a photo and the location service.
 */
package com.priletia.vmscity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no server, each run the way the phone runs it. */
public class AppJobsTest extends CityTestBase {

    // ---- 1. first launch

    @Test
    public void firstLaunchAgreeingToTermsShowsTheFormWithTheCities() throws Exception {
        // On a first launch there is no stored profile, so the first dialog shown is the terms
        // dialog.
        Activity_Login login = launch();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Terms_Condition), shadowOf(terms).getMessage().toString());

        // Agreeing fills the city spinner from R.array.cityname. The loop checks the order entry
        // by entry as well as the count.
        agree();
        Spinner cities = login.findViewById(R.id.selectCity);
        String[] names = app.getResources().getStringArray(R.array.cityname);
        assertEquals(names.length, cities.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], cities.getItemAtPosition(i).toString());
        }
    }

    @Test
    public void disagreeingToTermsCloses() throws Exception {
        Activity_Login login = launch();
        // Pressing the negative button of the terms dialog finishes the login activity.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
    }

    // ---- 2. the form's checks

    @Test
    public void theFormRefusesBadNameNumberAndEmailAndSendsNothing() throws Exception {
        Activity_Login login = launch();
        agree();
        // Each case breaks exactly one field, so the toast shows which check fired: a two-letter
        // name, a five-digit number and an email without a dotted domain. The messages are
        // compared verbatim, spelling included.
        String[][] cases = {
                {"Al", "9876543210", "asha@mail.example", "Please Enter Corrent Name"},
                {"Asha", "98765", "asha@mail.example", "Mobile Number Should be of 10 Digit"},
                {"Asha", "9876543210", "asha@mail", "Invalid Email Address"}};
        for (String[] c : cases) {
            fill(login, c[0], c[1], c[2]);
            login.findViewById(R.id.btn_Submit).performClick();
            idle();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // The progress bar staying GONE and MobileNumber staying at the base class's "" show
            // that nothing moved on to sending or storing.
            assertEquals(View.GONE, login.findViewById(R.id.prg_progressBar).getVisibility());
            assertEquals("", PubVar.Profile.MobileNumber);
        }
    }

    // ---- 3. a returning user

    @Test
    public void aReturningUserGoesStraightToTheDashboard() throws Exception {
        // A SETUP row is a stored profile. The login screen then shows no terms dialog, starts the
        // dashboard and finishes itself.
        sql("Insert into SETUP (MEMBERID, NAME, MOBILENUMBER, AUTHKEY, SERVERADDRESS, SERVERPORT) values ('7','Asha','9876543210','KEY','127.0.0.1','9009')");
        Activity_Login login = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Activity_Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    // ---- 4. dashboard

    @Test
    public void dashboardLoadsPortalPagesForTheMemberAndOpensItsScreens() throws Exception {
        // The profile values are set directly because they end up in the portal URLs' query
        // string.
        PubVar.Profile.MemberId = 7;
        PubVar.Profile.AuthKey = "KEY";
        PubVar.Profile.CityID = "1";
        Activity_Dashboard dash = Robolectric.buildActivity(Activity_Dashboard.class).setup().get();
        // Creating the dashboard starts MasterService.
        assertEquals(MasterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        WebView web = dash.findViewById(R.id.web_content);
        // Expected tail of every portal URL for MemberId 7, AuthKey KEY and CityID 1.
        String member = "&userid=7&authkey=KEY&cityid=1";
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("page=vmscity_NewsFeed" + member));
        // Buttons and page names are paired by index. Each click must reload the same web view
        // with that page and the member suffix.
        int[] buttons = {R.id.btn_deptInfo, R.id.btn_trackStatus, R.id.btn_newsFeed};
        String[] pages = {"vmscity_deptInfo", "vmscity_ComplaintStatus", "vmscity_NewsFeed"};
        for (int i = 0; i < buttons.length; i++) {
            dash.findViewById(buttons[i]).performClick();
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("page=" + pages[i] + member));
        }

        // Each label, paired by index with a table name, opens ViewSqlTable with that name in its
        // TABLE extra.
        int[] labels = {R.id.txt_complaintstype, R.id.txt_complaints, R.id.txt_images, R.id.txt_setup};
        String[] tables = {"COMPLAINTTYPE", "COMPLAINTS", "IMAGES", "SETUP"};
        for (int i = 0; i < labels.length; i++) {
            dash.findViewById(labels[i]).performClick();
            Intent table = nextStarted(ViewSqlTable.class);
            assertEquals(tables[i], table.getStringExtra("TABLE"));
        }
        dash.findViewById(R.id.btn_newComplaint).performClick();
        assertNotNull(nextStarted(Activity_ComplaintList.class));
    }

    @Test
    public void dashboardWithoutNetworkShowsTheNoInternetPage() throws Exception {
        // With wifi off, the dashboard loads the bundled no_internet page and shows a toast
        // instead of a portal page.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        Activity_Dashboard dash = Robolectric.buildActivity(Activity_Dashboard.class).setup().get();
        WebView web = dash.findViewById(R.id.web_content);
        assertEquals("file:///android_res/raw/no_internet.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("No Net Connection Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dashboardAsksForGpsAndStartsLocationServiceWhenBothProvidersAreOn() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With only GPS turned off, the dashboard asks the user to enable it and does not start
        // LocationService.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<Activity_Dashboard> dash = Robolectric.buildActivity(Activity_Dashboard.class).setup();
        assertEquals("Dear use please make your gps enable for serve your complaint better.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(startedService(LocationService.class));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Pausing and resuming repeats the provider check, and with both providers on, the service
        // is now started.
        dash.pause().resume();
        assertNotNull(startedService(LocationService.class));
    }

    /**
     * Drains the queue of started services until one of the given class appears. Intents passed
     * over are consumed, so a later call will not see them.
     */
    Intent startedService(Class<?> service) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    // ---- 5. ViewSqlTable

    @Test
    public void viewSqlTableShowsTheRowsOfItsTable() throws Exception {
        // Two type rows to find as cells in the HTML file that ViewSqlTable writes and loads.
        sql("Insert into COMPLAINTTYPE (COMPLAINTTYPEID, COMPLAINTNAME) values ('1','Roads')");
        sql("Insert into COMPLAINTTYPE (COMPLAINTTYPEID, COMPLAINTNAME) values ('2','Water Supply')");
        String html = report(ViewSqlTable.class, "COMPLAINTTYPE");
        assertTrue(html, html.contains("<td id='COMPLAINTNAME_1'>Roads</td>"));
        assertTrue(html, html.contains("<td id='COMPLAINTNAME_2'>Water Supply</td>"));

        // An empty table yields the "No Records Found." text instead of rows.
        assertTrue(report(ViewSqlTable.class, "IMAGES").contains("No Records Found."));
    }

    @Test
    public void aLinkInTheReportIsKeptInPubVarMapUnderItsPageAndAVmsLinkRunsItsTag() throws Exception {
        // The SETUP screen is used only to get a web view with the report's WebViewClient.
        ViewSqlTable view = Robolectric.buildActivity(ViewSqlTable.class,
                new Intent(app, ViewSqlTable.class).putExtra("TABLE", "SETUP")).setup().get();
        WebView web = view.findViewById(R.id.webViewObj);
        // An http link is intercepted (the call returns true). Its query string is stored in
        // PubVar.map under the lower-cased page value, here "detail".
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://portal.example/a.asp?page=Detail&id=4"));
        assertEquals("page=Detail&id=4", PubVar.map.get("detail"));

        // the link's value goes into the tag's statement whole, quote and all
        sql("Insert into TAGNAMES (TAGNAME, TAGTYPE, TAGVALUE) values ('AddNote','COMMAND',"
                + "'INSERT INTO COMPLAINTS (COMPLAINTNO, COMPLAINTDESCRPTION) VALUES (''1'', ''Note: %%TEXT%%'')')");
        // The text parameter is URL-decoded (%20 becomes a space) and put in place of %%TEXT%%.
        // The apostrophe and the $ must reach the stored row unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vms://app?page=AddNote&text=O'Brien%20paid%20$5");
        assertEquals("Note: O'Brien paid $5", col("SELECT COMPLAINTDESCRPTION FROM COMPLAINTS"));
    }

    @Test
    public void aReportTagShowsTheRequestedPageOfItsRows() throws Exception {
        // Thirty rows, each with a $ in its text, to spill past one page.
        for (int i = 1; i <= 30; i++) {
            sql("Insert into COMPLAINTS (COMPLAINTID, COMPLAINTDESCRPTION) values (" + i + ",'Fee $" + i + "')");
        }
        // With NOOFROWS 25, thirty rows make two pages. Page 2 holds rows 26 to 30, and %%SRNO%%
        // keeps counting across pages: (2 - 1) * 25 + 1 = 26 for the first row shown.
        sql("Insert into TAGNAMES (TAGNAME, TAGTYPE, TAGVALUE, TAGTEMPLATE, NOOFROWS) values ('Fees','SQLFORMAT',"
                + "'SELECT COMPLAINTDESCRPTION AS TEXT FROM COMPLAINTS ORDER BY COMPLAINTID','%%PAGELINKS%%[<$>]HF%%SRNO%%=%%TEXT%%;','25')");
        Ykode ykode = new Ykode();
        // The page to render is read from the request data, so setting it here selects page 2.
        ykode.MyRequestData.put("sqlreportpagenumber", "2");
        String page = ykode.createTag(new VMS3DB(app), "Fees", "G", "Fees", "N", "", "Fees", "Fees");
        assertTrue(page, page.contains("Page <B>2</B> of 2&"));
        assertTrue(page, page.endsWith(">26=Fee $26;27=Fee $27;28=Fee $28;29=Fee $29;30=Fee $30;"));
    }

    String report(Class<? extends ViewSqlTable> screen, String table) throws Exception {
        Activity view = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("TABLE", table)).setup().get();
        String url = shadowOf((WebView) view.findViewById(R.id.webViewObj)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///"));
        return new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
    }

    // ---- 6. complaint types

    @Test
    public void complaintListShowsTypesWithImagesAndOpensTheComplaintOrTheMail() throws Exception {
        // The image file has to exist on disk for the row's image view to get a drawable.
        String image = typeImage("roads.png");
        sql("Insert into COMPLAINTTYPE (COMPLAINTTYPEID, COMPLAINTNAME, COMPLAINTIMAGELOCALPATH) values ('1','Roads','" + image + "')");
        // A second type whose click must lead to a mail chooser rather than the complaint form.
        sql("Insert into COMPLAINTTYPE (COMPLAINTTYPEID, COMPLAINTNAME) values ('6','suggestion feedbacks')");
        Activity_ComplaintList list = Robolectric.buildActivity(Activity_ComplaintList.class).setup().get();
        ListView types = list.findViewById(R.id.lst_ComplaitType);
        assertEquals(2, types.getAdapter().getCount());
        // Passing null as convertView makes the adapter inflate a fresh row.
        View row = types.getAdapter().getView(0, null, types);
        assertEquals("Roads", ((TextView) row.findViewById(R.id.lbl_ComplaintName)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.img_ComplaintType)).getDrawable());

        shadowOf(types).performItemClick(0);
        // The clicked type's id and name travel to the complaint screen as extras.
        Intent complaint = nextStarted(ActivityNewComplaint.class);
        assertEquals("1", complaint.getStringExtra("complaintid"));
        assertEquals("Roads", complaint.getStringExtra("complaintname"));

        shadowOf(types).performItemClick(1);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
    }

    /** A type's image as the download leaves it in ComplaintImages. */
    String typeImage(String name) throws Exception {
        // The absolute path returned is what a type row stores in COMPLAINTIMAGELOCALPATH.
        File folder = new File(PubVar.AppSettings.AppPath, "ComplaintImages");
        folder.mkdirs();
        File image = new File(folder, name);
        Files.copy(Paths.get("stubs/typeimages", name), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return image.getAbsolutePath();
    }

    // ---- 7. a new complaint

    ActivityNewComplaint newComplaint() throws Exception {
        // digits 7 to 10 start the complaint's key, here with a 0
        PubVar.Profile.MobileNumber = "9876540123";
        // The type row carries an image so the new complaint screen can show it as its logo.
        sql("Insert into COMPLAINTTYPE (COMPLAINTTYPEID, COMPLAINTNAME, COMPLAINTIMAGELOCALPATH) values ('1','Roads','" + typeImage("roads.png") + "')");
        // The same extras the complaint list passes when a type is clicked.
        Intent open = new Intent(app, ActivityNewComplaint.class).putExtra("complaintid", "1").putExtra("complaintname", "Roads");
        return Robolectric.buildActivity(ActivityNewComplaint.class, open).setup().get();
    }

    @Test
    public void savingAComplaintStoresItWithItsImageCountAndListsIt() throws Exception {
        ActivityNewComplaint screen = newComplaint();
        assertEquals("New Roads Complaint", ((TextView) screen.findViewById(R.id.activity_dashboard_title)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.activity_logo)).getDrawable());
        assertTrue(screen.TransactionID.startsWith("0123"));
        // An image row stored under the screen's own key, so the saved complaint must report an
        // IMAGECOUNT of 1.
        sql("Insert into IMAGES (IMAGEID, COMPLAINTNO, IMAGEPATH) values (NULL,'" + screen.TransactionID + "','/photo.jpg')");

        ((EditText) screen.findViewById(R.id.txtComplaintDescrption)).setText("abc");
        // A three-letter description is refused with a toast, and no complaint row is written.
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Please make sure that you have enter proper complaint ", ShadowToast.getTextOfLatestToast());
        assertEquals("0", col("SELECT COUNT(*) FROM COMPLAINTS"));

        ((EditText) screen.findViewById(R.id.txtComplaintDescrption)).setText("Pothole near the school");
        ((EditText) screen.findViewById(R.id.txtLandmark)).setText("Bus stop");
        // With a landmark, the stored description becomes "<description> Location LandMark:
        // <landmark>".
        screen.findViewById(R.id.btnSave).performClick();
        Hashtable<String, String> row = new VMS3DB(app).GetRowData("SELECT * FROM COMPLAINTS WHERE COMPLAINTNO='" + screen.TransactionID + "'");
        assertEquals("Pothole near the school Location LandMark: Bus stop", row.get("COMPLAINTDESCRPTION"));
        assertEquals("1", row.get("IMAGECOUNT"));
        assertEquals("1", row.get("COMPLAINTTYPEID"));
        assertEquals("0", row.get("SYNCFLAG"));
        assertTrue(PubVar.AppSettings.sendComplaint);
        assertTrue(screen.isFinishing());

        // After saving, the screen finishes and opens Activity_ViewAdd.
        Intent added = nextStarted(Activity_ViewAdd.class);
        // Built from the intent actually started, so Activity_ViewAdd itself sets TABLE to
        // COMPLAINTS.
        Activity_ViewAdd view = Robolectric.buildActivity(Activity_ViewAdd.class, added).setup().get();
        String url = shadowOf((WebView) view.findViewById(R.id.webViewObj)).getLastLoadedUrl();
        String html = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Pothole near the school Location LandMark: Bus stop"));
    }

    @Test
    public void cancellingDeletesOnlyTheImagesOfThisComplaint() throws Exception {
        ActivityNewComplaint screen = newComplaint();
        // One image under this complaint's key and one under another key. Cancelling must delete
        // the first and keep the second.
        sql("Insert into IMAGES (IMAGEID, COMPLAINTNO, IMAGEPATH) values (NULL,'" + screen.TransactionID + "','/photo.jpg')");
        sql("Insert into IMAGES (IMAGEID, COMPLAINTNO, IMAGEPATH) values (NULL,'0999010101010101','/other.jpg')");
        screen.findViewById(R.id.btnCancel).performClick();
        assertEquals("/other.jpg", col("SELECT IMAGEPATH FROM IMAGES"));
        assertEquals("1", col("SELECT COUNT(*) FROM IMAGES"));
        assertTrue(screen.isFinishing());
    }

    // ---- 8. add an image

    @Test
    public void yesTakesAPhotoAndStoresItWithTheCurrentFix() throws Exception {
        // The fix is written into PubVar.GPS directly, without LocationService, so the saved image
        // row can be checked against it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.5204);
        fix.setLongitude(73.8567);
        fix.setAccuracy(5f);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        PubVar.GPS.SetGPSInfo(fix.getLatitude(), fix.getLongitude(), fix.getProvider(), fix);
        // Registers MediaScanner under the MediaStore authority before the screen is built.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ActivityNewComplaint screen = newComplaint();

        // The click shows the add-images dialog, idling lets it appear, and pressing YES starts
        // the camera for a result.
        screen.findViewById(R.id.btnAddImage).performClick();
        idle();
        agree();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera's part: a picture where the intent asks for it
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK with the camera's intent reaches the dialog fragment that started
        // it, which compresses the file and inserts the IMAGES row.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();

        Hashtable<String, String> row = new VMS3DB(app).GetRowData("SELECT * FROM IMAGES WHERE COMPLAINTNO='" + screen.TransactionID + "'");
        assertEquals(path, row.get("IMAGEPATH"));
        // Doubles and the float accuracy are stored as their string forms: 18.5204 becomes
        // "18.5204" and 5f becomes "5.0".
        assertEquals("18.5204", row.get("LAT"));
        assertEquals("73.8567", row.get("LON"));
        assertEquals("gps", row.get("GPSTYPE"));
        assertEquals("5.0", row.get("ACCURACY"));
        assertEquals("0", row.get("SYNCFLAG"));
        assertEquals("Image Count : 1", ((TextView) screen.findViewById(R.id.txtpendingImages)).getText().toString());
        // Compression rescales the 1200-pixel-wide picture to 612 pixels wide, in place at the
        // same path.
        assertEquals(612, BitmapFactory.decodeFile(path).getWidth());
    }

    /** The phone's media scanner, which an app targeting SDK 23 asks for the camera's output address. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void noTakesNoPhotoAndKeepsTheCount() throws Exception {
        ActivityNewComplaint screen = newComplaint();
        screen.findViewById(R.id.btnAddImage).performClick();
        idle();
        // Pressing NO starts no camera, writes no image row and leaves the count label at 0.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals("0", col("SELECT COUNT(*) FROM IMAGES"));
        assertEquals("Image Count : 0", ((TextView) screen.findViewById(R.id.txtpendingImages)).getText().toString());
    }

    // ---- 9. location service

    @Test
    public void locationServiceHandsEachFixToPubVarGpsUntilItStops() throws Exception {
        // create() alone runs onCreate, which is where the listener is registered.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The simulated GPS fix reaches the service's listener once the main looper is idled.
        shadowOf(lm).simulateLocation(fixAt(18.5204, 73.8567));
        idle();
        assertEquals(18.5204, PubVar.GPS.CurrentLat, 1e-9);
        assertEquals(73.8567, PubVar.GPS.CurrentLon, 1e-9);
        assertEquals(LocationManager.GPS_PROVIDER, PubVar.GPS.CurrentGpsProvider);

        // After destroy the listener is removed, so the second fix must leave the first latitude
        // in place.
        service.destroy();
        shadowOf(lm).simulateLocation(fixAt(19.0760, 72.8777));
        idle();
        assertEquals(18.5204, PubVar.GPS.CurrentLat, 1e-9);
    }

    /**
     * Builds a GPS fix stamped with the current wall-clock and elapsed-realtime times.
     */
    static Location fixAt(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
