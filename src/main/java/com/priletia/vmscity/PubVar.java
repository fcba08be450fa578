package com.priletia.vmscity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Process-wide state held in plain static fields with no locking or volatile. Every value written
 * on one thread is shared with all others.
 */
public class PubVar {
    public static boolean gcmUpdateAlerts;
    public static boolean CheckYkodeCss_Flag = false;
    public static boolean downloadImage=false;
    public static Map<String, String> map = new HashMap<String, String>();

    public static String strImageFileName = "";
    public static String CurrentAuthKey = "";
    public static String CurrentBranchName = "";
    public static boolean WebService_IsRunning = false;
    public static String WebService_Response = "";
    public static final class Profile {
        public static String MobileNumber = "";
        public static String EmailAddress = "";
        public static String IMEI = "";
        public static int MemberId = 0;
        public static String AuthKey = "1111";
        public static String ServerIPAddress = "";
        public static int ServerPort = 1009;
        public static String City = "";
        public static String CityID;
        public static String UserName = "";
        public static boolean ProfileFound = false;

        /**
         * Loads SETUP into the Profile fields. The return value only says the query ran without
         * throwing. Whether a member is set up is held in ProfileFound, which is true only for a
         * nonzero MEMBERID. A non-numeric MEMBERID or SERVERPORT throws inside and returns false;
         * fields assigned before the failing one keep their new values.
         */
        public static boolean GetProfileInfo(Context TheContext) {
            boolean Ret_Val = false;

            try {
                VMS3DB db = new VMS3DB(TheContext);
                Cursor c = db.FireQuery("SELECT * FROM SETUP");
                Profile.ProfileFound = false;

                if (c != null) {
                    if (c.getCount() > 0) {
                        Profile.MemberId = Integer.parseInt(PubFun.isNULL(c, "MEMBERID", "0"));
                        Profile.UserName = PubFun.isNULL(c, "NAME", "");
                        Profile.MobileNumber = PubFun.isNULL(c, "MOBILENUMBER", "");
                        Profile.AuthKey = PubFun.isNULL(c, "AUTHKEY", "");
                        Profile.EmailAddress = PubFun.isNULL(c, "EMAILADDRESS", "");
                        Profile.IMEI = PubFun.isNULL(c, "IMEI", "");
                        Profile.ServerIPAddress = PubFun.isNULL(c, "SERVERADDRESS", "0");
                        Profile.ServerPort = Integer.parseInt(PubFun.isNULL(c, "SERVERPORT", "0"));
                        // CityID is always "1" here, whatever the row holds.
                        Profile.CityID="1";
                        if (Profile.MemberId == 0) {
                            Profile.ProfileFound = false;
                        } else {
                            Profile.ProfileFound = true;
                        }
                    }
                    c.close();
                }

                Ret_Val = true;
            } catch (Exception e) {
                Logger.log("[PubFun] $GetProfileInfo$ :: error = " + e.toString(), true);
            }

            return Ret_Val;
        }

        /**
         * Resolves the URI to a file, scales the image down toward at most 612 wide by 800 high,
         * applies the EXIF rotation and rewrites the file. Returns true only when the file was
         * written.
         */
        public static Boolean compressImage(String imageUri) {

            String filePath =getRealPathFromURI(imageUri);
            Bitmap scaledBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
            options.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;

//      max Height and width values of the compressed image is taken as 800x612
            float maxHeight = 800.0f;
            float maxWidth = 612.0f;
            float imgRatio = (float) actualWidth / actualHeight;
            float maxRatio = maxWidth / maxHeight;

//      width and height values are set maintaining the aspect ratio of the image
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                } else if (imgRatio > maxRatio) {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                } else {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;

                }
            }

//      setting inSampleSize value allows to load a scaled down version of the original image
            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
            // Bounds-only mode has to be switched off before this decode. Otherwise the decode
            // returns null again and drawBitmap below gets no bitmap.
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            try {
                //          load the bitmap from its path
                bmp = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();

            }
            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

            // After the second decode, options.outWidth and outHeight hold the sampled size, so
            // these ratios stretch the sampled bitmap onto exactly the target size. A sampled
            // width of 666 against a target of 612 gives 0.919.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            // The bitmap is drawn centred on the same point used as the scale pivot, so after
            // scaling it fills the canvas.
            canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

//      check the rotation of the image and display it properly
            ExifInterface exif;
            try {
                exif = new ExifInterface(filePath);

                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Log.d("EXIF", "Exif: " + orientation);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                // Rotation is applied after scaling, so for orientations 6 and 8 the saved image
                // has width and height swapped relative to the target. The values follow EXIF: 6
                // turns by 90, 3 by 180 and 8 by 270. Any other value leaves the identity matrix
                // in place.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                if (filePath.length() > 5) {
                    // The JPEG, at quality 50, overwrites the source file in place. Paths of five
                    // characters or fewer are not written, and the method returns false.
                    FileOutputStream out = new FileOutputStream (filePath);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    out.close();

                    return true;
                }

            } catch (Exception e) {
                Logger.log("Error in [Compressimage] Pubvar" + e.toString(), true);
                return false;
            }
            return false;
        }

        /**
         * Worked example: a 4000x3000 source with a 612x459 target starts at
         * min(round(3000/512)=6, round(4000/512)=8) = 6. Then 12,000,000 / 36 = 333,333 is under
         * the cap of 2 * 612 * 459 = 561,816, so 6 is returned.
         */
        public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

//            start from the smaller of the height and width ratios against a 512 pixel block
                final int heightRatio = Math.round(height / 512f);
                final int widthRatio = Math.round(width / 512f);

                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
            final float totalPixels = width * height;

//        Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Raises the sample size until the decoded pixel count is at most twice the target. A
            // starting ratio that rounds to 0 is lifted to 1 here, because float division by zero
            // gives infinity.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }

            return inSampleSize;


        }

        private static String getRealPathFromURI(String contentURI) {
            Uri contentUri=Uri.parse(contentURI);
            Cursor cursor = AppSettings.AppContext.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                // When the query gives no cursor, the URI's own path is used as the file path.
                return contentUri.getPath();

            }
            else {
                // Only the first row is read; the result is that row's DATA column.
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(idx);
                cursor.close();
                return path;

            }
        }
        public static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // startsWith is case-sensitive. Manufacturer "maker" with model "maker 7" gives "Maker
            // 7"; with model "M7" it gives "Maker M7".
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }

        /**
         * Only the first character changes; null or empty input gives "".
         */
        private static String capitalize(String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }
        /**
         * Snapshot of the connection state, filled by SetNetworkType and read by is3g as plain
         * fields.
         */
        public static final class Network {
            public static String NetworkType = "NOT-SET";    //WIFI, MOBILE
            public static String NetworkSubType = "NOT-SET";
            public static int NetworkSubTypeValue = 0;
            public static String MobileNetworkOperatorName = "NOT-SET";
            public static String MobileSimSerialNumber = "NOT-SET";
            public static boolean HighSpeedNetwork = false;
            public static boolean NetworkEnabled = false;
            public static boolean Wifi = false;
            public static boolean Speed2G = false;
            public static boolean Speed3G = false;
            public static long NetworkInfoSetTimeInMillisecond = 0;
            public static ConnectivityManager manager;
            public static int signal = 0;
            public static TelephonyManager tm = null;

            /**
             * Refreshes the Network snapshot. The two services are cached in static fields on the
             * first call and reused afterwards. Returns false only when there is no active or
             * available network; errors past that point are logged and the method still returns
             * true.
             */
            public static boolean SetNetworkType(Context TheContext) {
                boolean Ret_Val = true;
                try {
                    if (Network.tm == null) Network.tm = (TelephonyManager) TheContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (Network.manager == null) Network.manager = (ConnectivityManager) TheContext.getSystemService(Context.CONNECTIVITY_SERVICE);


                    if ((Network.tm != null) && (Network.manager != null)) {
                        Network.Wifi = false;
                        if (Network.manager.getActiveNetworkInfo() == null || !Network.manager.getActiveNetworkInfo().isAvailable()) {
                            Network.HighSpeedNetwork = false;
                            Network.NetworkSubType = "";
                            Network.NetworkType = "NO-NETWORK";
                            Network.MobileNetworkOperatorName = "NO-NETWORK";
                            Network.MobileSimSerialNumber = "";
                            Network.NetworkEnabled = false;

                            return false;
                        }

                        try {
                            if ((Network.manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) && (Network.manager.getActiveNetworkInfo().isConnectedOrConnecting())) {
                                Network.NetworkType = "MOBILE";
                            } else if ((Network.manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) && (Network.manager.getActiveNetworkInfo().isConnectedOrConnecting())) {
                                Network.Wifi = true;
                                Network.NetworkType = "WIFI";
                            } else {
                                Network.NetworkType = "Unknown " + Network.manager.getActiveNetworkInfo().getTypeName();
                            }

                            Network.HighSpeedNetwork = IsHighSpeedNetwork(Network.manager.getActiveNetworkInfo().getSubtype());
                            Network.NetworkSubTypeValue = Network.manager.getActiveNetworkInfo().getSubtype();
                            Network.NetworkSubType = NetworkSubTypeName(Network.NetworkSubTypeValue);

                            // The operator name falls back from the network operator to the SIM
                            // operator, then to "Unknown".
                            if (PubFun.IsNull(Network.tm.getNetworkOperatorName()).length() > 0) {
                                Network.MobileNetworkOperatorName = Network.tm.getNetworkOperatorName();
                            } else if (PubFun.IsNull(Network.tm.getSimOperatorName()).length() > 0) {
                                Network.MobileNetworkOperatorName = Network.tm.getSimOperatorName();
                            } else {
                                Network.MobileNetworkOperatorName = "Unknown";
                            }

                            // A stored serial of five or more characters is kept. It is replaced
                            // only when the stored one is short and the device reports a longer
                            // one.
                            if ((PubFun.IsNull(Network.MobileSimSerialNumber).length() < 5) && (PubFun.IsNull(Network.tm.getSimSerialNumber()).length() > 5)) {
                                Network.MobileSimSerialNumber = Network.tm.getSimSerialNumber();
                            }

                            Network.NetworkEnabled = true;
                            // Updated only when every field above was set without error, so it
                            // marks the last complete refresh.
                            Network.NetworkInfoSetTimeInMillisecond = System.currentTimeMillis();
                        } catch (Exception e) {
                            Logger.Console("[PubVar:Network] *ERROR* IN SetNetworkType :: " + e.toString());
                        }
                    }
                } catch (Exception e) {
                    Logger.log("[PubVar:Network] *ERRROR* IN SetNetworkType :: error = " + e.toString(), true);
                }
                return Ret_Val;
            }

            /**
             * Sets Speed2G and Speed3G as a side effect. The flags and the return value are set
             * separately: IDEN sets both flags yet returns false, while 1xRTT and GPRS clear both.
             */
            private static final boolean IsHighSpeedNetwork(int subType) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        Network.Speed2G = false;
                        Network.Speed3G = false;
                        return false;

                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        Network.Speed2G = true;
                        Network.Speed3G = false;
                        return false;

                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        Network.Speed2G = true;
                        Network.Speed3G = false;
                        return false;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;

                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;

                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        Network.Speed2G = false;
                        Network.Speed3G = false;
                        return false;

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;

                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;

                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;

                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return false;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        Network.Speed2G = true;
                        Network.Speed3G = true;
                        return true;
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        Network.Speed2G = false;
                        Network.Speed3G = false;
                        return false;
                    default:
                        Network.Speed2G = false;
                        Network.Speed3G = false;
                        return false;
                }
            }

            private static final String NetworkSubTypeName(int subType) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "1xRTT";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "CDMA";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "EDGE";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "EVDO_0";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "EVDO_A";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "GPRS";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        // is3g compares against these exact labels, so a label changed here must
                        // be changed there too.
                        return "HSDPS";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "HSPA";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "HSUPA";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "UMTS";

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "EHRPD";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "EVDO_B";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "HSPAP";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "IDEN";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "LTE";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return "UNKNOWN";

                    default:
                        return "UNKNOWNVALUE";
                }
            }

            public static boolean is3g() {

                try {
                    // The outcome goes only to the log. The method returns false only when the
                    // check throws.
                    if (Network.NetworkType.equals("MOBILE") && (
                            Network.NetworkSubType.equals("HSPA") ||
                                    Network.NetworkSubType.equals("HSDPS") ||
                                    Network.NetworkSubType.equals("HSUPA") ||
                                    Network.NetworkSubType.equals("UMTS")
                    )) {
                        Logger.Console("[PubVar] $is3g$ : 3G Network is available");
                    } else {
                        Logger.Console("[PubVar] $is3g$ : 3G Network is not available");
                    }
                } catch (Exception e) {
                    Logger.log("[PubVar:Network] *ERROR* IN is3g :: error = " + e.toString(), true);
                    return false;
                }
                return true;
            }

            public static void networkEnable(Context context) {
                try {
                    // isDataEnable yields false when its reflective lookup fails, so a failed
                    // check also leads to an enable attempt.
                    if (isDataEnable(context) == false) {
                        ConnectivityManager cm;
                        try {
                            cm = (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            // setMobileDataEnabled is a hidden method reached by reflection. When
                            // lookup or invocation fails, the error is logged and the data state
                            // is left as it was.
                            Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod(
                                    "setMobileDataEnabled", Boolean.TYPE);
                            ConnectivityManager.class.getDeclaredMethod(
                                    "setMobileDataEnabled", Boolean.TYPE);
                            setMobileDataEnabledMethod.setAccessible(true);
                            setMobileDataEnabledMethod.invoke(cm, true);
                        } catch (Exception e)  {
                            Logger.Console("[PubVar:Network] *ERROR* IN networkEnable :: error = " + e.toString());
                        }

                    }
                } catch (Exception e) {
                    Logger.log("[PubVar:Network] *ERROR*  networkEnable :: error = " + e.toString(), true);;
                }
            }

            public static void networkDisable(Context context) {
                if (isDataEnable(context) == true) {
                    ConnectivityManager cm;
                    try {
                        cm = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod(
                                "setMobileDataEnabled", Boolean.TYPE);
                        ConnectivityManager.class.getDeclaredMethod(
                                "setMobileDataEnabled", Boolean.TYPE);
                        setMobileDataEnabledMethod.setAccessible(true);
                        setMobileDataEnabledMethod.invoke(cm, false);
                    } catch (Exception e) {
                        Logger.log("[PubVar:Network] *ERROR* IN networkDisable :: error = " + e.toString(), true);
                    }
                }
            }

            public static boolean isDataEnable(Context context) {
                boolean bool = false;
                try {
                    ConnectivityManager connManager =
                            (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // The method is looked up on the manager's runtime class. getDeclaredMethod
                    // sees only methods declared on that exact class, not inherited ones.
                    Class<?> conmanClass = Class.forName(connManager.getClass()
                            .getName());
                    Method getMobileDataEnabledMethod = conmanClass
                            .getDeclaredMethod("getMobileDataEnabled");
                    getMobileDataEnabledMethod.setAccessible(true);
                    bool = (Boolean) getMobileDataEnabledMethod
                            .invoke(connManager);
                } catch (Exception e) {
                    Logger.log("[PubVar:Network] *ERROR* IN isDataEnable :: error = " + e.toString(), true);;
                }
                return bool;
            }
        }

    }

    /**
     * Holds the current fix, the one before it and the last uploaded one, plus error counters.
     * SetGPSInfo rolls the current fix into the previous one.
     */
    public static final class GPS {
        public static String PreUploadedTime = "";
        public static String PreGpsTime = "";
        public static String CurrentGpsTime = "";
        public static double CurrentLat = 0.0;
        public static double CurrentLon = 0.0;
        public static double PreUploadedLat = 0.0;
        public static double PreUploadedLon = 0.0;
        public static double PreLat = 0.0;
        public static double PreLon = 0.0;
        public static double Gpslat = 0.0;
        public static double GpsLon = 0.0;
        public static double NetLat = 0.0;
        public static double NetLon = 0.0;
        public static float Speed = 0.0f;
        public static float Accuracy = 0.0f;
        public static long PreUploadTimeInMilliSecond = 0;
        public static long PreGpsTimeMilliSecond = 0;
        public static long PreGpsProviderTime = 0;
        public static long CurrentGpsTimeMilliSecond = 0;
        public static long CurrentGpsProviderTime = 0;
        public static long GpsErrorTimeMilliSecond = 0;
        public static long GpsErrorCount = 0;
        public static long GpsTimeMilliSecond = 0;
        public static long NetTimeMilliSecond = 0;
        public static long GpsAgeInSeconds = 0;
        public static String PreUploadGpsProivider = "";
        public static String PreGpsProvider = "";
        public static String CurrentGpsProvider = "NOT-SET";

        /**
         * Call this after each upload so that DistanceTravelledFromPreviousUploadPoint measures
         * from the point just sent.
         */
        public static final void SetPreUploadGpsInfo() {
            //remember the current fix as the last uploaded point
            GPS.PreUploadedLat = GPS.CurrentLat;
            GPS.PreUploadedLon = GPS.CurrentLon;
            GPS.PreUploadedTime = GPS.CurrentGpsTime;
            GPS.PreUploadGpsProivider = GPS.CurrentGpsProvider;
            GPS.PreUploadTimeInMilliSecond = GPS.CurrentGpsTimeMilliSecond;

        }

        public static final void SetGPSInfo(
                double GpsLat, double GpsLon,
                String TheProvider,
                Location TheLocation
        ) {
            // A zero latitude or longitude counts as no fix, so a point exactly on the equator or
            // prime meridian is rejected too. The error time is stored only on the first failure
            // of a run, marking when failures began; the next valid fix clears both values.
            if ((GpsLat == 0) || (GpsLon == 0)) {
                Logger.Console("GPS values found 0");

                if (GPS.GpsErrorCount == 0) {
                    GPS.GpsErrorTimeMilliSecond = PubFun.GetTimeMilliSecond();
                }

                GPS.GpsErrorCount++;
                return;
            }

            //keep the current values as the previous fix
            GPS.PreLat = GPS.CurrentLat;
            GPS.PreLon = GPS.CurrentLon;
            GPS.PreGpsProvider = GPS.CurrentGpsProvider;
            GPS.PreGpsTimeMilliSecond = GPS.CurrentGpsTimeMilliSecond;
            GPS.PreGpsProviderTime = GPS.CurrentGpsProviderTime;
            GPS.PreGpsTime = GPS.CurrentGpsTime;

            //assigning the current values
            GPS.CurrentLat = GpsLat;
            GPS.CurrentLon = GpsLon;
            GPS.CurrentGpsProvider = TheProvider;
            GPS.CurrentGpsTimeMilliSecond = PubFun.GetTimeMilliSecond();
            GPS.CurrentGpsProviderTime = TheLocation.getTime();
            GPS.CurrentGpsTime = PubFun.GetDateTimeYMD();

            GPS.GpsErrorCount = 0;
            GPS.GpsErrorTimeMilliSecond = 0;
            GPS.Speed = TheLocation.getSpeed();
            GPS.Accuracy = TheLocation.getAccuracy();

            //checking the GPS location age
            GPS.GpsAgeInSeconds = PubVar.GPS.GpsInformationAgeInMillisecond(TheLocation) / 1000;
        }

        /**
         * Haversine distance in meters from the last uploaded point to the current fix, rounded to
         * the nearest meter. A latitude change of 0.01 degrees gives about 1,112 m. Until
         * SetPreUploadGpsInfo has run, the start point is 0,0.
         */
        public static long DistanceTravelledFromPreviousUploadPoint() {
            long distance = 0;
            try {
                double lat1 = GPS.PreUploadedLat;
                double lng1 = GPS.PreUploadedLon;
                double lat2 = GPS.CurrentLat;
                double lng2 = GPS.CurrentLon;

                double earthRadius = 6371000; //meters
                double dLat = Math.toRadians(lat2 - lat1);
                double dLng = Math.toRadians(lng2 - lng1);
                double sindLat = (dLat / 2);
                sindLat = Math.sin(sindLat);
                double sindLng = (dLng / 2);
                sindLng = Math.sin(sindLng);
                double a = (sindLat * sindLat) + (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sindLng * sindLng);
                double c = 2 * Math.asin(Math.sqrt(a));
                distance = Math.round(c * earthRadius);
            } catch (Exception e) {
                Logger.Console("Erro in DistanceTravelledFromPreviousUploadPoint" + e.toString());
            }

            return distance;
        }

        @SuppressLint("NewApi")
        public static long GpsInformationAgeInMillisecond(Location location) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // elapsedRealtimeNanos counts from boot and is unaffected by wall-clock changes.
                // Both sides use that clock, so the difference is the real age.
                long ageInNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                return ageInNanos / 1000000;//convert nanoseconds to milliseconds.
            }

            //older devices: compare the fix time with the wall clock
            return PubFun.GetTimeMilliSecond() - location.getTime();
        }

        public static boolean CheckGPSEnable() {
            //LocationManager to check if the GPS Service is Enabled.
            LocationManager lm = (LocationManager) AppSettings.AppContext.getSystemService(Context.LOCATION_SERVICE);
            try {
                if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    AppSettings.GPSEnabled=true;
                }else{
                    AppSettings.GPSEnabled=false;
                }
            } catch (Exception e) {
                Logger.Console("CheckGPSEnable" + e.toString());

            }
            // When the provider check throws, the earlier GPSEnabled value is returned unchanged.
            return AppSettings.GPSEnabled;
        }

        /**
         * Seconds are turned into minutes, so the result is distance per minute in the input's
         * unit: 1,200 m over 120 s gives 600. Zero seconds gives infinity, or NaN when the
         * distance is also zero.
         */
        public static double SpeedPerMinute(double distanceInMeter, double seconds) {
            double timeInMinutes = seconds / 60;
            return distanceInMeter / timeInMinutes; //Distance covered by per minute

        }

        //turn on GPS

        public static boolean EnableGPSOnDevice() {
            try {
                Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
                intent.putExtra("enabled", true);
                AppSettings.AppContext.sendBroadcast(intent);
                // GPSEnabled reflects the request sent, not the provider state; CheckGPSEnable
                // reads the actual state. This method returns true even when the broadcast throws.
                AppSettings.GPSEnabled = true;

            } catch (Exception e) {
                Logger.Console("ENABLE_GPS_ONDEVICE ERROR " + e.toString());
                Log.d("Surface", e.toString());
            } return true;
        }

        public static boolean DisableGPSOnDevice() {
            try {
                Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
                intent.putExtra("enabled", false);
                AppSettings.AppContext.sendBroadcast(intent);
                AppSettings.GPSEnabled = false;
                return true;
            } catch (Exception e) {
                Logger.Console("DISABLE GPS ONDEVICE ERROR " + e.toString());
            }
            return false;
        }

        public static void turnGPSOn(Context context) {
            try {
                Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
                intent.putExtra("enabled", true);
                context.sendBroadcast(intent);

                String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // The widget poke toggles gps, so it is sent only when the allowed-provider list
                // does not name gps yet.
                if (!provider.toLowerCase().contains("gps")) {
                    final Intent poke = new Intent();
                    poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
                    poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
                    poke.setData(Uri.parse("3"));
                    context.sendBroadcast(poke);
                }

            } catch (Exception e) {
                Logger.Console("turn on GPS" + e.toString());
            }
        }
    }

    public static Thread MainTaskThread = null;
    public static boolean authentication = true;
    public static String TRAN_ID_KEY = "TRAN_ID";
    public static boolean AuthenticationFailed = false;

    // Method to copy file
    public static void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns 0 or -1, and the destination is
            // overwritten. Failures are logged and not passed to the caller.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            Logger.log("[PubVar]:[copyFile]:" + e.toString(),true);
            try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns "" when the service or the ID cannot be read.
     */
    public static String getIMEI(Context TheContext) {
        String IMEI = "";
        try {
            TelephonyManager teleManager = (TelephonyManager) TheContext.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = teleManager.getDeviceId().toString();
        } catch (Exception e) {
            Logger.log("[PubFun] $getIMEI$ :: error = " + e.toString(), true);
        }

        return IMEI;
    }

    public static void ShowImageCount(String ComplaintNo2, String AlertId,VMS3DB db,TextView ImageCount) {
        Cursor c2 = null;
        try {


            String sql = "SELECT COUNT(IMAGEID) AS CountImage FROM Images WHERE COMPLAINTNO ='%%COMPLAINTNO%%'";
            // escape quotes so the value stays inside the SQL literal
            sql = sql.replaceAll("(?i)%%COMPLAINTNO%%", Matcher.quoteReplacement(AlertId.replace("'", "''")));

            c2 = db.FireQuery(sql);

            if (c2 != null) {
                if (c2.getCount() > 0) {
                    // The label is changed only when a row comes back; otherwise it keeps its
                    // previous text.
                    ImageCount.setText("Image Count : " + PubFun.isNULL(c2, "CountImage", "0"));
                }
            }
        } catch (Exception e) {
            Logger.Console("[sales]:[ShowImageCount]:" + e.toString());
        }
        finally {
            if(c2 !=null)
            {
                c2.close();
            }
        }
    }

    public static final class AppSettings {
        public static String Domain_Ws_url = "http://service.example/webservice.asp";
        public static String AppName = "VMSCITY";
        public static String AppLogFileName = "city.err";
        public static String AppVerNo = "";
        /**
         * Must be set before compressImage, CheckGPSEnable or the GPS enable and disable calls,
         * which read it directly.
         */
        public static Context AppContext;
        public static Context ActivityContext;
        public static boolean isMasterServiceRunning = false;
        public static String AppPath = Environment.getExternalStorageDirectory().toString() + "/" + AppSettings.AppName;
        /**
         * Both paths are built once, when AppSettings is first loaded, from AppName as it is at
         * that moment; assigning AppName later changes neither. AppName must stay declared above
         * them, because a qualified forward reference would read it as null and build ".../null".
         */
        public static String AppLogFilePath = Environment.getExternalStorageDirectory().toString() + "/" + AppSettings.AppName + "/" + AppSettings.AppLogFileName;

        public static boolean IsSettingsChanged = false;
        public static boolean SMSmessageSent = false;
        public static boolean SMSVerified = false;
        public static Boolean GPSEnabled = false;
        public static int PendingImageCount = 0;
        public static boolean sendComplaint = false;
        public static boolean DownloadTags = false;

    }
}
