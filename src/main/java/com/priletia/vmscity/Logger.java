/*
 * Appends timestamped lines to a log file whose folder and path come from PubVar.AppSettings, and
 * echoes them to Android logcat under the tag "VMSLOG". The public methods log, logError and
 * logAlert each write to the file through WriteTolog and then call Console. WriteTolog creates the
 * folder and file when they are missing. Errors raised while logging are sent to logcat instead of
 * being passed back to the caller.
 */
package com.priletia.vmscity;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Logger   { 
	File smslog ;	
	 /**
	  * The file write always happens first; logcat gets a copy only when displaymessage is true.
	  */
	 public static void log(String logtext,boolean displaymessage)
	 {
		try
		  {		
			  WriteTolog(logtext);
			  if(displaymessage==true)
			  {
				  Console(logtext);
			  }
		  }
		  catch(Exception ex)
		  {
		     Log.d("error",ex.toString());
		  } 
	 }

	 /**
	  * Marks the entry with "###ERROR" and the procedure name, and always echoes it to logcat.
	  */
	 public static void logError(String procedurename,Exception ex)
	 {
		try
		  {
			 String sMessage = "###ERROR : In " + procedurename + "\n" + ex.toString();
			 WriteTolog(sMessage);
			 Console(sMessage);
		  }
		  catch(Exception logerror)
		  {
			  Console("Error in LogError " + procedurename + "\n" +  logerror.toString());
		  }
	 }
	 
	 public static void logAlert(String pMessage)
	 {
		try
		  {
			 String sMessage = "###ALERT : " + pMessage;
			 WriteTolog(sMessage);
			 Console(sMessage);
		  }
		  catch(Exception logerror)
		  {
			  Console("Error in LogError " + logerror.toString());
		  }
	 }
	
	 /**
	  * Opens the file in append mode on each call and stamps the line with
	  * PubFun.GetCurrentDateTime, so earlier entries are kept.
	  */
	 private static void WriteTolog(String text)
	 {
	   File root = new File(PubVar.AppSettings.AppPath);
		try 
		{
			
			if (!root.exists()) 
			{
				// mkdir creates a single directory level and its result is not checked; if it
				// fails, createNewFile below throws and the outer catch reports the failure.
				root.mkdir(); 
			} 
		 File LogFile = new File(PubVar.AppSettings.AppLogFilePath);
			if (!LogFile.exists())
			{
				LogFile.createNewFile(); 
			}
			
			BufferedWriter buf = null;
			try
			{
				buf = new BufferedWriter(new FileWriter(LogFile, true)); 
				buf.append(PubFun.GetCurrentDateTime() + ": " + text + "\n");
				buf.close();
			}
			catch(Exception fileerror)
			{
				Console("File Write Error. " + fileerror.toString() + "\n" + text);
				// Closes the writer when the append fails, so the file handle is not left open; a
				// failure while closing is ignored.
				try { if (buf != null) buf.close(); } catch (Exception closeerror) {}
			}
			
		}
		catch(Exception ex)
		{
			Console("Log File or Log Folder Creation Error. " + ex.toString() + "\n" + text);		
		}
		
	 }

	  public static void Console ( String pMessage)
	  {
		try
		 {
			Log.d("VMSLOG",pMessage);	   
		 }
		 catch(Exception ex)
		 {
			Log.d("VMSLOG","SERIOUS ERROR" + pMessage);
		 } 
	  }
}
