/*
 * Static helpers used across the app. They cover null-safe string handling, reading Cursor columns
 * with fallback values, loading and downsampling images, reading JSON values, formatting the
 * current time, sending SMS, waiting on a worker thread with a timeout, storing the profile in the
 * SETUP table and checking network state. Most helpers catch their own exceptions, log them
 * through Logger, and return a default such as null, "" or 0. The profile helper writes through
 * VMS3DB and then reloads PubVar.Profile from the database.
 */
package com.priletia.vmscity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubFun {
	
	  /**
	   * Turns null into "" and trims everything else, so callers always get a non-null string.
	   */
	  public static String IsNull(String s)
	  {
		  if(s==null)
		  {
			  s="";
		  }
		  
		  return s.trim();
	  }
	  
	    /**
	     * Removes the first five characters after a "file" prefix, so "file:/sdcard/a.jpg" becomes
	     * "/sdcard/a.jpg". Paths of ten characters or fewer, and files that do not exist, leave
	     * the view unchanged.
	     */
	    public static void setImageView( String ImagePath, ImageView img )
	    {
	    	try
	    	{
	    		if(ImagePath.startsWith("file"))
	    		{
	    			ImagePath = ImagePath.substring(5);
	    		}
		        if(ImagePath.length() > 10)
		        {
		         File f = new File(ImagePath);
		       
		         if (f.exists())
		         {
			         Bitmap BitmapImage = decodeFile(f);
			         img.setImageBitmap(BitmapImage);
		         }
		        }
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.log("[ActivityRegisterChild]:[setImage]: " + ex.toString(), true);
	    	}
	    }
	 
	   /**
	    * Scans from left to right, and after each replacement moves past the inserted text so it
	    * is not matched again. For example, searching "a", replacing with "aa" in "aba" gives
	    * "aaba" with i=2, then "aabaa" with i=5, which ends the scan. Null data gives null; an
	    * empty search, or a search equal to the replacement, returns the data unchanged.
	    */
	   public static String replaceAll(String pSearch,String pReplace,String data,boolean pIgnorecase)
	    {
	     String sData = data;
	     String CurrentTest;    
		 int i = 0 ;
	     if(sData==null)
		 {
		 return null;
		 }
	     if((pSearch == null) || (pSearch.length() == 0))
		  {
		   return data;
		  }
		 // quick check to see if it is possible for search string to be contained in data
		 if(pSearch.length() > data.length()) 
		  {
		   return data;
		  }
	
		 if(pSearch.equals(pReplace))
		 {
		     return data;	 
		 }
	
		 while(i < sData.length())
		  {
		   // Stops when the remaining text is shorter than the search string, because no further
		   // match is possible.
		   if(sData.substring(i).length() < pSearch.length())
		   {
		   break;
		   }
	
		   CurrentTest = sData.substring(i,(i+pSearch.length()));
		   if(pIgnorecase) // case insensitive
			{
		    if(CurrentTest.equalsIgnoreCase(pSearch))
		     {
		      //Replace the string
		      sData = sData.substring(0,i)  + pReplace + sData.substring(i + pSearch.length());
		      i = i + pReplace.length();
		     }
		    else 
		     {
		     i++;
		     }
			}
		   else // case sensitive
		    {
		   if(CurrentTest.equals(pSearch))
		    {
		     //Replace the string
		     sData = sData.substring(0,i)  + pReplace + sData.substring(i + pSearch.length());
		     i = i + pReplace.length();
		    }
		   else 
		    {
		    i++;
		    }
		   }
		 }
		     
		 return (sData);
	  }
	    
	    /**
	     * Returns true when the cursor is null, when the column lookup or read throws, or when the
	     * value is SQL NULL; an empty string counts as present.
	     */
	    public static boolean isNULLChk(Cursor rsObj,String FieldName)
	    {
	    	if(rsObj==null)
	    	{
	    		return true;
	    	}
	    	String sData; 
	    	try
	    	{
		    	sData = rsObj.getString(rsObj.getColumnIndex(FieldName));
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.log("Error in isnull " + ex.toString(),true);
	    		return true;
	    	}
	    	if(rsObj==null || sData==null)
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
	    }

	   /**
	    * Like isNULL, but a value that is empty or only whitespace also gives the fallback; any
	    * other value is returned untrimmed.
	    */
	   public static String isNULLAndEmpty(Cursor rsObj,String FieldName,String ReplaceField)
	    {
	    	if(rsObj==null)
	    	{
	    		return ReplaceField;
	    	}
	    	String sData; 
	    	try
	    	{
	    		sData = rsObj.getString(rsObj.getColumnIndex(FieldName));
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.log("Error in isnull " + ex.toString(),true);
	    		return ReplaceField;
	    	}
	    	if(rsObj==null || sData==null)
	    	{
	    		return ReplaceField;
	    	}
	    	else if(sData.trim().length() < 1)
	    	{
	    		return ReplaceField;
	    	}
	    	return sData;
	    }
	    
	    // Doubles single quotes so a value can sit inside an SQL string literal
	    private static String EscapeSql(String pValue)
	    {
	    	if(pValue==null)
	    	{
	    		return null;
	    	}
	    	return pValue.replace("'", "''");
	    }
	    
	    /**
	     * Deletes only when the SELECT finds rows. The "(?i)" makes the placeholder match
	     * regardless of case. The cursor is closed in finally, even when the query throws.
	     */
	    public static void DeleteImage(String TranID,VMS3DB vms3db)
	    {

			Cursor ImageTable=null;
			try
			{
				String sQuery="SELECT * FROM Images WHERE COMPLAINTNO ='%%TranID%%'".replaceAll("(?i)%%TranID%%",EscapeSql(String.valueOf(TranID).trim()));
				ImageTable=vms3db.FireQuery(sQuery);
				if(ImageTable!=null && ImageTable.getCount()>0)
				{
					vms3db.ExecuteQuery("DELETE FROM IMAGES WHERE COMPLAINTNO ='%%TranID%%'".replaceAll("(?i)%%TranID%%",EscapeSql(String.valueOf(TranID).trim())));
				}
			}
			catch(Exception ex)
			{
				Logger.Console("[dialog_addImage]:[DeleteImage]:"+ ex.toString());
			}
			finally
			{
				if(ImageTable!=null)
				{
					ImageTable.close();
				}
			}
	    
	    }
	    
	    
		
 /**
  * Decodes in two passes. The first reads only the image size; the second decodes at a
  * power-of-two sample size. The stream is opened again because the first pass has consumed it.
  */
 public static Bitmap decodeFile(File f)
 {

    try 
    {
        //decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        FileInputStream BoundsStream = new FileInputStream(f);
        BitmapFactory.decodeStream(BoundsStream,null,o);
        BoundsStream.close();

        //Find the correct scale value. It should be the power of 2.
        int scale=1;
        // Doubles the scale while both halved dimensions stay at least 150 wide and 100 high. For
        // 1600x1200: 800/600, then 400/300, then 200/150 all pass, giving scale 8; 100 then fails,
        // so the result is 200x150.
        while(o.outWidth/scale/2>=150 && o.outHeight/scale/2>=100)
        {
            scale*=2;
        }

        //decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize=scale;
        FileInputStream ImageStream = new FileInputStream(f);
        Bitmap ScaledImage = BitmapFactory.decodeStream(ImageStream, null, o2);
        ImageStream.close();
        return ScaledImage;
        
    } 
    catch (IOException e) 
    {
    	Logger.log("error in decodefile - [ActivityRegisterChild]" + e.toString(), true);
    }
    return null;
 }
	    /**
	     * Returns 0 both for "0" and for text that does not parse, so callers cannot tell these
	     * cases apart.
	     */
	    public static int IsNumber(String data)
	    {
	    	int iReturn=0;
	    	try
	    	{
	    		iReturn=Integer.parseInt(data);
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.log("Error in isNumber" + ex.toString(),true);

	    		return iReturn;
	    	}
			return iReturn;
	    }
	    public static String  GetDateTimeYMD()
	    {
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	    	String CurDateTime = sdf.format(new Date());
	    	return CurDateTime;
	    }
	    
     /**
      * Returns "" for a null intent. getStringExtra gives null for a key that is absent.
      */
     public static String GetIntentData(String key, Intent mIntent)
     {
    	 String iReturn="";
         try
         {
	        if (mIntent!=null)
	        {
	        	iReturn = mIntent.getStringExtra(key);
            }
         }
         catch(Exception ex)
         {
        	 Logger.log("Error in GetIntentData" + ex.toString(),true);
        	 iReturn="";
         }
		 return iReturn;
     }
	    
	    
	   /**
	    * "0" means no image. Unlike decodeFile, the image is decoded at full size.
	    */
	   public static Bitmap getImageBitmap(String ImageName)
		{
			
			Bitmap bit = null;
			if (!ImageName.equalsIgnoreCase("0"))
			{
				File imgFile = new  File(ImageName);

				if(imgFile.exists()){
				       bit = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				}
			}
			return bit;
			
		}
		
		
		public static Drawable getImageBitmapDrawable(String ImageName)
		{
			
			Drawable bit = null;
			if (!ImageName.equalsIgnoreCase("0"))
			{
				File imgFile = new  File(ImageName);

				if(imgFile.exists())
				{
					bit = Drawable.createFromPath(imgFile.getAbsolutePath());
				}
			}
			return bit;
			
		}
		public static final long GetTimeMilliSecond()
		{
			return System.currentTimeMillis();	
			
		} 
	    /**
	     * Same checks as isNULLAndEmpty, but an empty string is returned as it is.
	     */
	    public static String isNULL(Cursor rsObj,String FieldName, String ReplaceField)
	    {
	    	if(rsObj==null)
	    	{
	    		return ReplaceField;
	    	}
	    	String sData; 
	    	try
	    	{
	    		sData =rsObj.getString(rsObj.getColumnIndex(FieldName));
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.log("Error in isNULL" + ex.toString(),true);
	    		return ReplaceField;
	    	}
	    	if(rsObj==null || sData==null)
	    	{
	    		return ReplaceField;
	    	}
	    	else
	    	{
	    		return sData;
	    	}
	    }
	    /**
	     * Day/month/year with 24-hour time; Logger uses this for its timestamps.
	     */
	    public static String GetCurrentDateTime()
	    {
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");  
	    	String CurDateTime = sdf.format(new Date());
	   	 	return CurDateTime;
	    }
	    public static String GetDateTime(String pFormat)
	    {
	    	SimpleDateFormat sdf = new SimpleDateFormat(pFormat);  
	    	String CurDateTime = sdf.format(new Date());
	   	 	return CurDateTime;
	    }
	    /**
	     * "MMM" gives an abbreviated month name, which depends on the default locale.
	     */
	    public static String GetDateTimeDMY()
	    {
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");  
	    	String CurDateTime = sdf.format(new Date());
	   	 	return CurDateTime;
	    }
	  public static void SendSMS(String pMessage,String pPhoneNumber)
	  {
		  try
		  {
			// No sent or delivery intents are passed, so the log line below only means the message
			// was handed to SmsManager.
			SmsManager.getDefault().sendTextMessage(pPhoneNumber, null, pMessage, null, null);
			Logger.Console("SMS Sent " + pMessage + " To " + pPhoneNumber);
		  }
		  catch(Exception ex)
		  {
			Logger.log("[PubFun] $SendSMS$ :: error = "  + ex.toString(),true);	  
		  }
	  }
	  
	  /**
	   * Sleeps at least one second, then polls once a second until pThread ends or iSec seconds
	   * pass; with iSec=5 the deadline is start+5000 ms. WebService_IsRunning is cleared at the
	   * end even when an exception occurred.
	   */
	  public static void WaitOrKillThread(Thread pThread,int  iSec)
	    {
	    	long  lStartTime = System.currentTimeMillis();
	    	long  lTimeout = iSec * 1000;
	    	long lEndTime;
	    	try
	    	{
	        	lEndTime = lStartTime+lTimeout;
				Thread.sleep(1000);
	        	while(pThread.isAlive() && System.currentTimeMillis() < lEndTime )
	        	{
	        		try
	        		{
	        			Thread.sleep(1000);
	        		}
	        		catch(Exception ignored)
		        	{}
	        	}
	        	// Interrupts pThread only when the deadline has passed and the calling thread has
	        	// no pending interrupt. Thread.interrupted() also clears that flag.
	        	if(System.currentTimeMillis() > lEndTime && !Thread.interrupted() )
		        {
		        	pThread.interrupt();
		        }
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.log("[PubFun] $WaitOrKillThread$ :: error = "  + ex.toString(),true);
	    	}
	    	PubVar.WebService_IsRunning=false;
	    	return;
	    }
	    /**
	     * Returns null when the key is missing or its value is not an object; this overload logs
	     * nothing.
	     */
	    public static JSONObject  GetJsonObject(JSONObject pjsonMain,String pKey)
	    {
	    	JSONObject jsonObject=null;
	    	try
	    	{
	    		jsonObject	= pjsonMain.getJSONObject(pKey);
	    	}
    		catch(Exception ex)
	    	{
    			jsonObject=null;
	    	}    		
	    	return jsonObject;
	    }	   

	  /**
	   * Only "" and a single space count as empty; "  " (two spaces) is returned as it is.
	   */
	  public static String isNULL(String pData, String ReplaceField)
	    {
	    	if(pData==null)
	    	{
	    		return ReplaceField;
	    	}
	    	String sData = pData;
	    	try
	    	{
	    		if( sData.equals(" ") ||  sData.equals(""))
		    	{
		    		return ReplaceField;
		    	}
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.log("Error in isNull" + ex.toString(),true);
	    		return ReplaceField;
	    	}
	    	return sData;
	    }
	    /**
	     * Returns null when parsing fails, and logs the input text.
	     */
	    public static JSONObject  GetJsonObject(String pJSONString)
	    {
	    	JSONObject jsonObject=null;
	    	try
	    	{
	    		jsonObject	= new JSONObject(pJSONString);
	    	}
    		catch(Exception ex)
	    	{
	    		Logger.log("[PubFun] $JSONObject$ :: JSONString = "  + pJSONString  + " error = " + ex.toString(),true);
	    	}    		
	    	return jsonObject;
	    }
	    
	    /**
	     * Escapes text for use inside a JSON string. Non-empty input comes back without enclosing
	     * quotes, while null or empty input gives a pair of quote characters.
	     */
	    public static String quote(String string) 
	    {
	    	if (string == null || string.length() == 0) 
	        {
	            return "\"\"";
	        }	    	
	        char c = 0;
	        int i;
	        int len = string.length();
	        StringBuilder sb = new StringBuilder(len + 4);
	        String t;
	    		        
	        for (i = 0; i < len; i += 1) {
	            c = string.charAt(i);
	            switch (c) {
	            case '\\':
	            case '"':
	                sb.append('\\');
	                sb.append(c);
	                break;
	            case '/':
	                sb.append('\\');
	                sb.append(c);
	                break;
	            case '\b':
	                sb.append("\\b");
	                break;
	            case '\t':
	                sb.append("\\t");
	                break;
	            case '\n':
	                sb.append("\\n");
	                break;
	            case '\f':
	                 sb.append("\\f");
	                 break;
	            case '\r':
	                sb.append("\\r");
	                break;
	           default:
	                if (c < ' ') {
	                    t = "000" + Integer.toHexString(c);
	                    sb.append("\\u" + t.substring(t.length() - 4));
	                } else {
	                    sb.append(c);
	                }
	            }
	        }
	        return sb.toString();
	    }

	    /**
	     * Returns null and logs the error when the key is missing or its value is not an array.
	     */
	    public static JSONArray  GetJsonArray(JSONObject pjsonMain,String pKey)
	    {
	    	JSONArray jsonArray=null;
	    	try
	    	{
	    		jsonArray = pjsonMain.getJSONArray(pKey);
	    	}
    		catch(Exception ex)
	    	{
    			Logger.log("[PubFun] $GetJsonArray$ :: error = "  + ex.toString(),true);
	    	}    		
	    	return jsonArray;
	    }
	    /**
	     * A missing key gives "" and a log entry.
	     */
	    public static String GetJsonStr(JSONObject pjsonMain,String pKey)
	    {
	    	String sReturn="";
	    	try
	    	{
	    		sReturn = pjsonMain.getString(pKey);
	    	}
    		catch(Exception ex)
	    	{
    			Logger.log("[PubFun] $GetJsonStr$ :: error = "  + ex.toString(),true);
	    	}    		
	    	return sReturn;
	    }

	    /**
	     * A missing or non-numeric key gives 0.
	     */
	    public static double GetJsonDouble(JSONObject pjsonMain,String pKey)
	    {
	    	double iReturn=0;
	    	try
	    	{
	    		iReturn = pjsonMain.getDouble(pKey);
	    	}
    		catch(Exception ex)
	    	{
    			Logger.log("[PubFun] $GetJsonDouble$ :: error = "  + ex.toString(),true);
	    	}    		
	    	return iReturn;
	    }
	    
		/**
		 * Copies server fields into PubVar.Profile, replaces the contents of SETUP with one row,
		 * then reloads the profile from the database. Both parseInt calls run before the delete,
		 * so a missing or non-numeric MEMBERID or SERVERPORT returns false with the existing row
		 * kept.
		 */
		public static boolean SaveProfileData(JSONObject jsonSetup) 
		{
			
			try
			{
	           VMS3DB vmsdb = new VMS3DB( PubVar.AppSettings.AppContext);
				PubVar.Profile.UserName=GetJsonStr(jsonSetup,"USERNAME");
				GetJsonStr(jsonSetup,"LASTSYNCTIME");
				PubVar.Profile.MobileNumber=GetJsonStr(jsonSetup,"MOBILENO");
				PubVar.Profile.AuthKey=GetJsonStr(jsonSetup,"AUTHKEY");
				PubVar.Profile.EmailAddress=GetJsonStr(jsonSetup,"EMAILADDRESS");
				PubVar.Profile.MemberId=Integer.parseInt(GetJsonStr(jsonSetup,"MEMBERID"));
				PubVar.Profile.ServerIPAddress=GetJsonStr(jsonSetup,"SERVERADDRESS");
				PubVar.Profile.ServerPort=Integer.parseInt(GetJsonStr(jsonSetup,"SERVERPORT"));
				// City is always set to "1", both here and in the inserted row.
				PubVar.Profile.CityID ="1";
				vmsdb.ExecuteQuery("Delete from setup");
				// IMEI comes from the profile already in memory, not from the JSON.
				vmsdb.ExecuteQuery("Insert into SETUP (MEMBERID, NAME, MOBILENUMBER, AUTHKEY, EMAILADDRESS,  IMEI, CITYID, SERVERADDRESS, SERVERPORT) Values " +
						"('%%MEMBERID%%','%%USERNAME%%', '%%MOBILENUMBER%%', '%%AUTHKEY%%', '%%EMAILADDRESS%%','%%IMEI%%', '1' ,'%%SERVERADDRESS%%','%%SERVERPORT%%')".replace("%%MEMBERID%%" , String.valueOf(PubVar.Profile.MemberId)).replace("%%USERNAME%%", EscapeSql(PubVar.Profile.UserName)).replace("%%MOBILENUMBER%%", EscapeSql(PubVar.Profile.MobileNumber)).replace("%%AUTHKEY%%", EscapeSql(PubVar.Profile.AuthKey)).replace("%%EMAILADDRESS%%", EscapeSql(PubVar.Profile.EmailAddress)).replace("%%SERVERADDRESS%%", EscapeSql(PubVar.Profile.ServerIPAddress)).replace("%%SERVERPORT%%" , String.valueOf(PubVar.Profile.ServerPort)).replace("%%IMEI%%", EscapeSql(PubVar.Profile.IMEI)));
				
				PubVar.Profile.GetProfileInfo(PubVar.AppSettings.AppContext);
				return true;
			}
			catch(Exception ex)
			{
				Logger.Console("Error SaveSetupData " + ex.toString());
			}
			
			return false;
		}
		
	    /**
	     * On failure this returns the exception text instead of the file content, so callers
	     * receive a non-empty string either way.
	     */
	    public static String GetRawFileInString(int  ResourceID, Context  pContext)
		{
			String sReturn = "";
			try
			{
				InputStream is = pContext.getResources().openRawResource(ResourceID);
				sReturn = convertStreamToString(is);		//converting file to string
				is.close();			
			}
			catch(Exception pEx)
			{
				sReturn = pEx.toString();
				Logger.log( pEx.toString(),true);
			}
			return sReturn;
		}

		/**
		 * Adds "\n" after every line, including the last, and decodes with the default charset.
		 * The caller must close the stream.
		 */
		public static String convertStreamToString(InputStream is) throws Exception {
			  BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			  StringBuilder sb = new StringBuilder();
			  String line = null;
			  while ((line = reader.readLine()) != null) {
			    sb.append(line).append("\n");
			  }
			  return sb.toString();
			} 
		
		/**
		 * Returns the text after the last '/', so "a/b/c.jpg" gives "c.jpg"; with no slash,
		 * lastIndexOf gives -1 and the whole string is returned.
		 */
		public static String GetFileNameFromPath(String pPath)
		{
			int posFrom=0;
			int posTo=0;
			posFrom = pPath.lastIndexOf("/");
			posTo = pPath.length();
			return pPath.substring(posFrom+1,posTo);
		}
		
		public final static class Network
		{
			public static boolean NetworkEnabled = false;
			/**
			 * Calls the hidden getMobileDataEnabled through reflection. When mobile data is off,
			 * the result is whether Wi-Fi is switched on, not whether it is connected. If any step
			 * throws, the mobile-data value read so far is returned, which is false when the
			 * reflective call itself failed.
			 */
			public static boolean isDataEnable(Context pContext)
			{
				boolean iReturn = true;
				boolean bMobileData = false;
				try
				{
						final ConnectivityManager conman = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
						final Class conmanClass = Class.forName(conman.getClass().getName());
						final Method getMobileDataEnabledMethod = conmanClass.getDeclaredMethod("getMobileDataEnabled");
						getMobileDataEnabledMethod.setAccessible(true);
		
						bMobileData = (Boolean)getMobileDataEnabledMethod.invoke(conman);
						if (!bMobileData){
							WifiManager wifiManager = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
							iReturn = wifiManager.isWifiEnabled();
						}
	
				}
				catch(Exception ex)
				{
					Logger.log("[PubFun] $isDataEnable$ :: error = "  + ex.toString(),true);
					iReturn = bMobileData;
				}
		
		        return iReturn;
	        }	
			
		}

}
