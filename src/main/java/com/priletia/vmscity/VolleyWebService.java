/*
 * Sends form POST requests and downloads files through one Volley request queue held by a
 * process-wide singleton, and reports each outcome to a caller's callback as SUCCESS or FAIL.
 * getInstance(Context) must run once before the no-argument getInstance, which otherwise throws.
 * FutureWebService chooses the URL from the page name, quotes each posted value with PubFun.quote
 * and returns the response text along with the caller's ReturnData map. ImageWebService fetches
 * raw bytes with the uncached InputStreamVolleyRequest and writes them to a file in the given
 * folder.
 */
package com.priletia.vmscity;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class VolleyWebService{


    public RequestQueue MyVolleyQueueObj=null;
    /**
     * Status codes passed as FlagVal to both callback types.
     */
    static final int SUCCESS = 1;
    static final int FAIL = 0;
    /**
     * Created by the first getInstance(Context) and kept for the life of the process; its queue is
     * built from the application context, so it holds no activity.
     */
    private static VolleyWebService instance;
    private VolleyWebService(Context Ctx){
        MyVolleyQueueObj=Volley.newRequestQueue(Ctx.getApplicationContext());
    }
    public static synchronized VolleyWebService getInstance(Context Ctx) {
        if (null == instance) {
            instance = new VolleyWebService(Ctx);
        }
        return instance;
    }
    public static synchronized VolleyWebService getInstance() {
        if (null == instance) {
            throw new IllegalStateException(VolleyWebService.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }
        return instance;
    }

    //region FuturewebService
    public void FutureWebService(final Map<String, String> PostData, final Map<String, String> ReturnData, final String PageName,final Context Ctx, final VolleyWebServiceCallBack CallBackObj)
        {
            String url="";
         if (PageName.indexOf("http://")>-1 || PageName.indexOf("https://")>-1) {
             url=PageName;
            }
         else{
                if(PageName.equalsIgnoreCase("SendSmsBulk@#")){
                url ="http://www.smszone.in/vmsalert.asp?"; }
             else {
                url =PubVar.AppSettings.Domain_Ws_url +"?page="+ PageName; }

            }


            // Volley delivers both listeners on the main thread.
            Response.Listener<String> SuccessCallback = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // PageName is passed back first so that one callback can tell its requests
                    // apart, and ReturnData is handed back as given for the caller's own context.
                    CallBackObj.FuncWebServiceCalBack(PageName, response, SUCCESS, ReturnData);
                }
            };

            Response.ErrorListener ErrorCallback=new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the message slot carries the VolleyError text rather than a
                    // response body.
                    CallBackObj.FuncWebServiceCalBack(PageName, error.toString(), FAIL, ReturnData);
                }
            };
            StringRequest MyStringRequest =new StringRequest(Request.Method.POST, url, SuccessCallback, ErrorCallback)
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // A new map each call, so a retry sends the values quoted once and the
                    // caller's map stays as it was.
                    Map<String, String> QuotedData = new HashMap<String, String>();
                    for (Map.Entry<String, String> Param : PostData.entrySet()) {
                        QuotedData.put(Param.getKey(), PubFun.quote(Param.getValue()));
                    }
                    return QuotedData;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String parsed = "";
                    try {
                        // Decodes the body as UTF-8 whatever charset the headers declare, while
                        // the cache entry is still built from those headers.
                        parsed = new String(response.data, "UTF-8");
                    } catch (Exception er) {
                        Logger.log("error " + er.toString(), true);
                        return Response.error(new ParseError(er));
                    }
                    return Response.success(parsed,HttpHeaderParser.parseCacheHeaders(response));
                }
                @Override
                public Request<?> setRetryPolicy(RetryPolicy retryPolicy)
                {
                    return super.setRetryPolicy( new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                }
            };
            MyVolleyQueueObj.add(MyStringRequest);
    }
    //endregion

    //region ImageDownload
    public void ImageWebService(final String FileUrl, final Map<String, String>  Extra, String Folder, Context Ctx, final VolleyFileDownloadCallBack CallBackObj) {


            // Adds a trailing slash when it is missing, so "/data/app" and "/data/app/" both give
            // "/data/app/"; an empty Folder makes substring(-1) throw.
            int i = Folder.length() - 1;
            if (!Folder.substring(i).equalsIgnoreCase("/")) {
                Folder = Folder + "/";
            }


             // The saved file takes its name from the URL, lower-cased, so URLs whose file names
             // differ only in case write to the same file.
             final String FileName = Folder + PubFun.GetFileNameFromPath(FileUrl).toLowerCase();
             // Only reached if the field was cleared, because the constructor always sets it; this
             // fallback builds the queue from Ctx itself rather than the application context.
             if (MyVolleyQueueObj == null) {
                     MyVolleyQueueObj = Volley.newRequestQueue(Ctx);
             }
            // No parameters are passed, so getParams returns null and the GET carries none.
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, FileUrl,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            // When file downloading is complete then event triggers
                            HashMap<String, String> result = new HashMap<String, String>();
                            // The bytes are copied through a 1 KB buffer into the target file, and
                            // FileOutputStream replaces any earlier file of that name.
                            if (response != null) {
                                BufferedOutputStream oBOutStream = null;
                                try {
                                    InputStream myInputStream = new ByteArrayInputStream(response);
                                    File output = new File(FileName);
                                    /* finally we can create an output stream to write the out put and */
                                    result.put("resume_path", output.toString());
                                    oBOutStream = new BufferedOutputStream(new FileOutputStream(output));
                                    int readByte;
                                    byte[] buffer = new byte[1024];

                                    /* read bytes from the input stream and write it on the output stream */
                                    while (-1 != (readByte = myInputStream.read(buffer))) {
                                        oBOutStream.write(buffer, 0, readByte);
                                    }
                                    oBOutStream.flush();
                                    oBOutStream.close();
                                    myInputStream.close();

                                }
                                catch (Exception er) {try{   Logger.Console("Error Saving Download File " + FileUrl + " To " + FileName);}catch (Exception e) {Logger.Console("Error Downloading File " + FileUrl+ " To " + FileName);}
                                    try { if (oBOutStream != null) oBOutStream.close(); } catch (Exception e) {}
                                    // a failed write is reported as a failure, with the error text
                                    CallBackObj.CallBack(FileUrl, er.toString(), FAIL, Extra);
                                    return;
                                }

                            }
                           // Also reached after a null body, so SUCCESS means the request completed
                           // and nothing failed to write. The message slot holds the target path.
                           CallBackObj.CallBack(FileUrl, FileName, SUCCESS, Extra);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CallBackObj.CallBack(FileUrl, error.toString(), FAIL, Extra);
                }
            }, null);
            MyVolleyQueueObj.add(request);

    }
    //endregion


    //region Callbacks
    public interface VolleyFileDownloadCallBack
    {
        void CallBack(String FileUrlVal, String CallBackMessage, int FlagVal, Map<String, String> ExtraVal);
    }
    public interface VolleyWebServiceCallBack
    {
        void FuncWebServiceCalBack(String PartNameVal, String CallBackMessage, int FlagVal, Map<String, String> ExtraVal);
    }
    //endregion

    //region InputStreamVolleyRequest
        public class InputStreamVolleyRequest extends Request<byte[]> {
            private Response.Listener<byte[]> mListener;
            private Map<String, String> mParams;
            public Map<String, String> responseHeaders ;
            /**
             * Keeps the byte listener and optional form parameters; getParams returns those
             * parameters as given.
             */
            public InputStreamVolleyRequest(int method, String mUrl, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> params) {
                super(method, mUrl, errorListener);
//this request would never use cache.
                setShouldCache(false);
                mListener = listener;
                mParams=params;

            }

            @Override
           protected Map<String, String> getParams() throws AuthFailureError {
               return mParams;
           }
            @Override
            protected void deliverResponse(byte[] response) {
                // Hands the raw body to the listener passed in the constructor; the error listener
                // is kept by the Request superclass.
                mListener.onResponse(response);
            }

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The headers are kept in a public field so that code holding the request can read
                // them once a response arrives; the body bytes are passed on unchanged.
                responseHeaders =response.headers;
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

        }
    //endregion

}
