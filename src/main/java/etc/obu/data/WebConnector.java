/*
 * Sends HTTP requests and hands back response bodies as strings, plus a helper that turns a body
 * into a JSON array. postRequest and getRequest each build a fresh Apache HttpClient with the
 * shared timeout, send the request, read a 200 response through parseEntityString, and shut the
 * client down. Before sending, postRequest turns a query-style parameter string into a UTF-8 form
 * body. getByUrlConnection does a similar GET through HttpURLConnection. All three return an empty
 * string when the status is not 200; the two HttpClient methods also do so on any exception, while
 * getByUrlConnection catches only I/O errors.
 */
package etc.obu.data;

import etc.obu.activity.ConfigureActivity;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class WebConnector {
    //----------------------------------------------------------------------------------------------
    private static final String TAG = "WebConnector";
    private static void logOut(String msg) {
        XDebug.log_i(TAG, msg);
    }
    private static void logErr(String msg) {
        XDebug.log_e(TAG, msg);
    }
    /**
     * A string containing "echo" anywhere is logged only by its length, so a 120-character echo
     * reply logs as name.length=120; any other string is logged in full. A null str throws
     * NullPointerException.
     */
    private String logString(String name, String str) {
        String out = "";
        if (str.contains("echo")) {
            out = name + ".length=" + str.length();
        } else {
            out = name + "=" + str;
        }
        return out;
    }
    //----------------------------------------------------------------------------------------------
    public WebConnector() {
        // Overwrites the static timeout, which all instances share, with the configured seconds
        // times 1000, so 15 becomes 15000 ms. Until the first instance is built, the 10000 ms
        // default applies.
        mConnectionTimeout = ConfigureActivity.getWebConnectTimeoutSecond()*1000;
    }
    // 超时时间(毫秒)，构造时改为读取配置
    private static int mConnectionTimeout = 1000*10;

    // 使用post(参数拆分为表单)，返回String
    public String postRequest(String postUrl, String postParam){  
        String postLog = "postRequest...";
        postLog+= "\r\n" + "post.url=" + postUrl;
        postLog+= "\r\n" + logString("post.Param", postParam);
        logOut(postLog);
        
        // Each call gets a new client that is shut down in the finally block, so connections are
        // never reused between requests.
        HttpClient httpClient = getHttpClient();
        String result = "";
        try {
            HttpPost httpPost = new HttpPost(postUrl);
            // Splits the query-style string into form pairs; the result is null if building the
            // entity threw.
            StringEntity stringEntity = setPostEntityPair(postParam);
            httpPost.setEntity(stringEntity);
            logOut("post.client.execute");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            logOut("post.status=" + httpResponse.getStatusLine().getStatusCode());
            // Only status 200 yields a body; any other code leaves result as the empty string.
            if(httpResponse.getStatusLine().getStatusCode() == 200){  
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    result = parseEntityString(entity);
                } else {
                    logErr("postRequest: entity=null");
                }
            }  
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
    
    // 使用get(参数拼接url)，返回String
    public String getRequest(String getUrl, String getParam){
        String getLog = "getRequest...";
        getLog+= "\r\n" + "get.url=" + getUrl;
        getLog+= "\r\n" + logString("get.Param", getParam);
        logOut(getLog);
        
        HttpClient httpClient = getHttpClient();
        String result = "";
        try {
            // The '?' is always appended, so an empty getParam yields a URL ending in '?'.
            HttpGet httpGet = new HttpGet(getUrl + "?" + getParam);
            logOut("get.client.execute");
            HttpResponse httpResponse = httpClient.execute(httpGet);
            logOut("get.status=" + httpResponse.getStatusLine().getStatusCode());
            
            // resHead.
            String head = "get.header={" + "\r\n";
            // Only Content-Length headers are gathered for the log; other response headers are not
            // shown.
            Header[] headers = httpResponse.getHeaders("Content-Length");  
            for (Header header : headers) {
                head += header.getName() + " : " + header.getValue() + "\r\n";
            }
            logOut(head + "}");
            
            if(httpResponse.getStatusLine().getStatusCode() == 200){  
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    result = parseEntityString(entity);
                } else {
                    logErr("getRequest: entity=null");
                }
            }  
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // Runs after the client is shut down and only logs; result is returned unchanged either
        // way.
        if (!XData.strValid(result)) {
            logErr("getRequest: response=" + result);
        }
        return result;
    }
    
    
    // 使用HttpURLConnection(参数拼接url)，返回String
    public String getByUrlConnection(String getUrl, String getParam){
        URL url;
        try {
            // MalformedURLException is a subclass of IOException, so a bad URL lands in the catch
            // below and the method returns "".
            url = new URL(getUrl + "?" + getParam);
            logOut("urls=" + url);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            
            // Only the connect timeout comes from the shared setting; it is the same millisecond
            // value the HttpClient path uses.
            conn.setConnectTimeout(mConnectionTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            
            logOut("method="+conn.getRequestMethod());
            String ret;
            // Asking for the response code sends the request, and the later check against HTTP_OK
            // reads the code the connection has already received.
            int code = conn.getResponseCode();
            logOut("code="+code);
            String message = conn.getResponseMessage();
            logOut("message="+message);
            
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream is =conn.getInputStream();
                ByteArrayOutputStream baos= new ByteArrayOutputStream();
                byte [] buffer=new byte[1024];
                int len = 0;
                // Reads 1024-byte chunks until read returns -1 at end of stream, then converts all
                // the bytes at once using the platform default charset.
                while((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                ret = baos.toString();
                baos.close();
                is.close();
                logOut("json="+ret);
                return ret;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    //----------------------------------------------------------------------------------------------
    // useful func. 
    //----------------------------------------------------------------------------------------------
    private HttpClient getHttpClient(){
        HttpClient httpClient = new DefaultHttpClient();
        // These are the HttpClient 4 parameter keys for connect timeout and socket read timeout,
        // and both receive the same millisecond value.
        httpClient.getParams().setParameter("http.connection.timeout", mConnectionTimeout);
        httpClient.getParams().setParameter("http.socket.timeout", mConnectionTimeout);
        return httpClient;
    }  
    
    private StringEntity setPostEntityPair(String postParamUrl){
        List<NameValuePair> formparams = null;
        StringEntity stringEntity = null;
        try {
            formparams = new ArrayList<NameValuePair>();
            String paramsString = postParamUrl.substring(postParamUrl.indexOf("?") + 1, postParamUrl.length());
            String[] postParam = paramsString.split("&");
            for (int i = 0; i < postParam.length; i++) {
                // split drops trailing empty strings. So "b" yields one element and an empty
                // value, "a=1=2" keeps only "1" as the value, and "=" yields an empty array, which
                // is skipped.
                String[] keyvalue = postParam[i].split("=");
                /* 逐个拆分键值对，没有value时取空串 */
                if (keyvalue.length == 0) {
                    logErr("setPostEntityPair keyvalue.length=0");
                    continue;
                }
                String key = keyvalue[0] ;
                String value = "";
                if (keyvalue.length > 1) {
                    value = keyvalue[1];
                }
                
                if (value == null) value = "";
                if (key == null) key = ""+i;
                formparams.add(new BasicNameValuePair(key, value));
            }
            // Names and values are URL-encoded as UTF-8 form data. If anything in the block
            // throws, the method returns null.
            stringEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringEntity;
    }
    
    private String parseEntityString(HttpEntity entity) {
        String result = "";
        if (entity == null) {
            logErr("parseEntityString: entity=null");
            return result;
        }
        
        try {  
            InputStream instream = entity.getContent();
            // The reader decodes with the platform default charset, not the charset declared by
            // the entity.
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            // getContentLength returns -1 when the length is unknown, which still passes this
            // check; only an explicit zero skips reading.
            long length = entity.getContentLength();
            if (length != 0) {
                logOut("parseEntityString: contentLength=" + length);
                StringBuilder strBuilder = new StringBuilder();  
                String line = reader.readLine();
                // readLine strips line terminators, so a multi-line body comes back as one line
                // with no separators between the parts.
                while(line != null){
                    strBuilder.append(line);
                    line = reader.readLine();
                }
                result = strBuilder.toString();
                if (result == null) {
                    logErr("parseEntityString: str=null");
                } else {
                    logOut(logString("parseEntityString", result));
                }
            } else {
                logErr("parseEntityString: contentLength=0");
            }
            instream.close();
            reader.close();
        } catch (ParseException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }
        return result;
    } 
    
    /**
     * Returns null when json fails XData.strValid or is not a valid JSON array, so callers must
     * check for null before use.
     */
    public static JSONArray parseJsonArray (String json) {
        JSONArray jsonArray = null;
        try {
            if (!XData.strValid(json)) {
                logErr("parseJsonArray: jsonStr" + json);
            } else {
                logOut("parseJsonArray=" + json);
                jsonArray = new JSONArray(json);
            }
        } catch (ParseException e) {  
            e.printStackTrace();  
        } catch (JSONException e) {
            e.printStackTrace();
        }  
        return jsonArray;
    }
}
