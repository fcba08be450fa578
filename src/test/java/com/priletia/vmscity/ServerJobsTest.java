package com.priletia.vmscity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the city's server, run against the stand-in in stubs/. */
public class ServerJobsTest extends CityTestBase {

    static Process server;
    static Path store;
    static String wsUrl;
    static int imagePort;
    final AtomicInteger replies = new AtomicInteger();
    Request<?> lastRequest;

    @BeforeClass
    public static void startServer() throws Exception {
        store = Files.createTempDirectory("city-server");
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/CityServer.java", "0", "0", store.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String ports = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        wsUrl = "http://127.0.0.1:" + ports.replaceAll("http=(\\d+) .*", "$1") + "/webservice.asp";
        imagePort = Integer.parseInt(ports.replaceAll(".*image=(\\d+)", "$1"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void pointAtServer() {
        PubVar.AppSettings.Domain_Ws_url = wsUrl;
        VolleyWebService.getInstance(app).MyVolleyQueueObj.addRequestFinishedListener(request -> {
            lastRequest = request;
            replies.incrementAndGet();
        });
    }

    /** Registers a member at the stand-in directly, as another phone would. */
    static JSONObject registerAtServer(String mobile, String name) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(wsUrl + "?page=WS_User_Registration").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("mobileno=" + mobile + "&username=" + URLEncoder.encode(name, "UTF-8") + "&emailid=a%40mail.example").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    String stored(String file) throws Exception {
        Path path = store.resolve(file);
        return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
    }

    // ---- 1. register from the first screen

    /** Starts the app, agrees to the terms and sends the registration form. */
    Activity_Login submitFirstScreen(String name, String mobile) throws Exception {
        Activity_Login login = launch();
        agree();
        fill(login, name, mobile, name.toLowerCase() + "@mail.example");
        login.findViewById(R.id.btn_Submit).performClick();
        return login;
    }

    @Test
    public void registeringAsksToSendTheKeyAndUnverifiedSavesNothingAndLeadsToRegisterAgain() throws Exception {
        Activity_Login login = submitFirstScreen("Asha", "9876543210");
        waitFor("the reply", 20, () -> replies.get() == 1);

        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sms_notification), shadowOf(consent).getMessage().toString());
        // nothing is saved or opened before the SMS verifies the number
        assertEquals("0", col("SELECT COUNT(*) FROM SETUP"));
        assertNull(nextStarted(Activity_Dashboard.class));
        assertFalse(login.isFinishing());
        agree();
        assertEquals("Sending SMS to Asha for authorization", ((TextView) login.findViewById(R.id.lbl_registerText)).getText().toString());
        waitFor("the screen that registers again", 75, () -> nextStarted(Activity_AlreadyUser.class) != null);
        assertEquals("0", col("SELECT COUNT(*) FROM SETUP"));
    }

    @Test
    public void registeringFromTheFirstScreenSendsTheKeyAndItsReturnVerifiesTheNumber() throws Exception {
        // a number that was once let through without its SMS
        Activity_Login login = submitFirstScreen("Kiran", "5550000000");
        waitFor("the reply", 20, () -> replies.get() == 1);
        agree();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550000000", sms.getDestinationAddress());
        assertFalse(PubVar.AppSettings.SMSVerified);

        smsArrives("5550000000", sms.getText());
        waitFor("the wait to end", 10, () -> login.SaveSetup);
        assertEquals("5550000000", col("SELECT MOBILENUMBER FROM SETUP"));
        assertEquals("Kiran", col("SELECT NAME FROM SETUP"));
        assertEquals(sms.getText(), col("SELECT AUTHKEY FROM SETUP"));
        assertEquals(23, sms.getText().length());
        assertEquals(String.valueOf(imagePort), col("SELECT SERVERPORT FROM SETUP"));
        assertTrue(PubVar.Profile.MemberId > 0);
        assertNotNull(nextStarted(Activity_Dashboard.class));
        Thread.sleep(1000);
        idle();
        assertNull(nextStarted(Activity_AlreadyUser.class));
    }

    /** The phone's part: an SMS-DELIVER PDU in 7-bit text (letters, digits and spaces only) arrives. */
    void smsArrives(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // default alphabet
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x01, 0x01, 0x01, 0x00}, 0, 7); // 2026-12-17 10:10:10
        pdu.write(text.length());
        byte[] septets = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7 % 8, at = i * 7 / 8;
            septets[at] |= text.charAt(i) << bit;
            if (bit > 1) {
                septets[at + 1] |= text.charAt(i) >> (8 - bit);
            }
        }
        pdu.write(septets, 0, septets.length);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        idle();
    }

    // ---- 2. register again

    @Test
    public void registeringAgainGetsTheSameMemberAndSendsTheAuthKeyBySms() throws Exception {
        // a number that was once let through without its SMS
        JSONObject member = registerAtServer("9000000000", "Ravi");
        Activity_AlreadyUser again = Robolectric.buildActivity(Activity_AlreadyUser.class).setup().get();
        fill(again, "Ravi", "9000000000", "ravi@mail.example");
        again.findViewById(R.id.btn_alreadyUser).performClick();
        waitFor("the reply", 20, () -> replies.get() == 1);
        assertEquals("0", col("SELECT COUNT(*) FROM SETUP"));
        // a retry sends the same form
        assertEquals(new String(lastRequest.getBody(), StandardCharsets.UTF_8), new String(lastRequest.getBody(), StandardCharsets.UTF_8));

        agree();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9000000000", sms.getDestinationAddress());
        assertEquals(member.getString("AUTHKEY"), sms.getText());

        // another SMS changes nothing; the key coming back ends the wait
        smsArrives("9000000000", "Your parcel arrives today");
        assertFalse(PubVar.AppSettings.SMSVerified);
        smsArrives("9000000000", member.getString("AUTHKEY"));
        waitFor("the wait to end", 10, () -> again.SaveSetup);
        assertEquals(member.getInt("MEMBERID"), PubVar.Profile.MemberId);
        assertEquals(member.getString("AUTHKEY"), col("SELECT AUTHKEY FROM SETUP"));
    }

    // ---- 3. MasterService's round

    @Test
    public void masterServiceFetchesTypesAndImagesAndSendsComplaintsImagesAndLog() throws Exception {
        JSONObject member = registerAtServer("9876500002", "Meena");
        assertTrue(PubFun.SaveProfileData(member));
        // the system starts the service again in a new process, and its worker loads the profile
        PubVar.Profile.ProfileFound = false;
        PubVar.Profile.MemberId = 0;
        PubVar.Profile.AuthKey = "1111";
        PubVar.Profile.MobileNumber = "";
        String text = PubFun.quote("Broken pipe at 5/A \"near school\"");
        sql("Insert into COMPLAINTS (COMPLAINTID, CITYID, COMPLAINTNO, COMPLAINTTYPEID, COMPLAINTDESCRPTION, IMAGECOUNT, COMPLAINTDATE, SYNCFLAG) "
                + "values (NULL,'1','0002171226101010','2','" + text + "','1','2026-12-17 10:10:10','0')");
        File photo = new File(PubVar.AppSettings.AppPath + "/ComplaintImages/0002_photo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "a complaint photo".getBytes(StandardCharsets.UTF_8));
        sql("Insert into IMAGES (IMAGEID, COMPLAINTNO, IMAGEPATH, IMAGEENTRYDATE, LAT, LON, GPSTYPE, ACCURACY) "
                + "values (NULL,'0002171226101010','" + photo + "','2026-12-17 10:10:00','18.5204','73.8567','gps','5.0')");
        onWifi();
        Logger.log("a line before the round", false);

        ServiceController<MasterService> service = Robolectric.buildService(MasterService.class).create().startCommand(0, 1);
        Thread worker = PubVar.MainTaskThread;
        service.startCommand(0, 2);
        assertSame(worker, PubVar.MainTaskThread);
        try {
            waitFor("the first round", 30, () -> "6".equals(col("SELECT COUNT(*) FROM COMPLAINTTYPE"))
                    && "1".equals(col("SELECT SYNCFLAG FROM COMPLAINTS"))
                    && "1".equals(col("SELECT SYNCFLAG FROM IMAGES"))
                    && stored("logs/" + PubVar.Profile.MemberId + ".log").contains("a line before the round"));
            // the server took the log, so the phone's copy goes
            waitFor("the log file to be cleared", 10, () -> !new String(Files.readAllBytes(Paths.get(PubVar.AppSettings.AppLogFilePath)),
                    StandardCharsets.UTF_8).contains("a line before the round"));
            assertEquals("suggestion feedbacks", col("SELECT COMPLAINTNAME FROM COMPLAINTTYPE WHERE COMPLAINTTYPEID = 6"));
            assertTrue(stored("complaints.txt").contains("COMPLAINTTEXT=" + URLEncoder.encode(text, "UTF-8") + "&"));
            assertTrue(stored("images.txt").contains("COMPLAINTNO=2171226101010&"));
            assertTrue(stored("images.txt").contains("LAT=18.5204&LON=73.8567&GPSTYPE=gps"));
            assertEquals("a complaint photo", stored("images/" + member.getInt("MEMBERID") + "_1_0002_photo.jpg"));

            // the types came in this round; the next one downloads their images
            PubVar.MainTaskThread.interrupt();
            waitFor("the type images", 30, () -> "0".equals(col("SELECT COUNT(*) FROM COMPLAINTTYPE WHERE length(COMPLAINTIMAGELOCALPATH) < 5")));
            String roads = col("SELECT COMPLAINTIMAGELOCALPATH FROM COMPLAINTTYPE WHERE COMPLAINTTYPEID = 1");
            assertTrue(roads, roads.endsWith("/ComplaintImages/roads.png"));
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get("stubs/typeimages/roads.png")), Files.readAllBytes(Paths.get(roads))));
        } finally {
            stopMasterService();
        }
    }

    void onWifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void stopMasterService() throws Exception {
        PubVar.authentication = false;
        PubVar.MainTaskThread.interrupt();
        PubVar.MainTaskThread.join(10000);
    }

    // ---- 4. answers that are not JSON or not success

    @Test
    public void anAnswerThatIsNotJsonOrNotSuccessSavesNoProfile() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            PubVar.AppSettings.Domain_Ws_url = "http://127.0.0.1:" + closed.getLocalPort() + "/webservice.asp";
        }
        Activity_Login login = submitFirstScreen("Asha", "9876543210");
        waitFor("the failed reply", 20, () -> replies.get() == 1);
        assertEquals("Check Internet connection and try again ", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.prg_progressBar).getVisibility());

        PubVar.AppSettings.Domain_Ws_url = wsUrl;
        Activity_AlreadyUser again = Robolectric.buildActivity(Activity_AlreadyUser.class).setup().get();
        fill(again, "Ravi", "", "ravi@mail.example");
        again.findViewById(R.id.btn_alreadyUser).performClick();
        waitFor("the refusal", 20, () -> replies.get() == 2);
        assertEquals("Error Registering account please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, again.findViewById(R.id.prg_progressBar).getVisibility());
        assertEquals("0", col("SELECT COUNT(*) FROM SETUP"));
        assertFalse(PubVar.Profile.ProfileFound);
    }

    @Test
    public void complaintsOfAMemberTheServerDoesNotKnowStayUnsent() throws Exception {
        JSONObject stranger = new JSONObject().put("USERNAME", "Stranger").put("MOBILENO", "9876500009")
                .put("AUTHKEY", "NOTAKEYOFTHISSERVER0000").put("MEMBERID", "99").put("SERVERADDRESS", "127.0.0.1").put("SERVERPORT", String.valueOf(imagePort));
        assertTrue(PubFun.SaveProfileData(stranger));
        sql("Insert into COMPLAINTS (COMPLAINTID, CITYID, COMPLAINTNO, COMPLAINTTYPEID, COMPLAINTDESCRPTION, IMAGECOUNT, COMPLAINTDATE, SYNCFLAG) "
                + "values (NULL,'1','0009171226101010','2','Leak','0','2026-12-17 10:10:10','0')");
        Robolectric.buildService(MasterService.class).create().startCommand(0, 1);
        try {
            // the types, the complaint and the log
            waitFor("the replies", 30, () -> replies.get() == 3);
            assertEquals("6", col("SELECT COUNT(*) FROM COMPLAINTTYPE"));
            assertEquals("0", col("SELECT SYNCFLAG FROM COMPLAINTS"));
            assertFalse(stored("complaints.txt").contains("9876500009"));
        } finally {
            stopMasterService();
        }
    }
}
