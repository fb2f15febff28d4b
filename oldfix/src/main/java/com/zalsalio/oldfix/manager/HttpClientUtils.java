/*
 * Runs GET and JSON POST requests as background tasks and reports each outcome to an
 * HttpCallbackListener. get and post hand the work to EasyThread, which runs getRequest or
 * postRequest; these open an HttpURLConnection with one-minute timeouts and read the whole body
 * into memory when the status is 200. The listener gets onSuccess with that body only after the
 * read completes. On any other status, or on an IOException, it gets onFailed with a status text
 * or the exception message instead.
 */
package com.zalsalio.oldfix.manager;

import com.zalsalio.oldfix.callback.HttpCallbackListener;
import com.zalsalio.oldfix.pool.easythread.EasyThread;
import com.zalsalio.oldfix.utils.PLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * http请求相关工具类
 */
public class HttpClientUtils {

    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";

    /**
     * 1000 * 60 ms = 60,000 ms, so both connecting and each read may block for up to one minute
     * before an IOException ends the request.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 60;
    private static final int READ_TIMEOUT = 1000 * 60;
    /**
     * Returns at once: the request and the listener call both happen inside the task built by
     * EasyThread.Builder.createSingle(), so callers must not assume the callback runs on their own
     * thread.
     */
    public static void get(final String address, final HttpCallbackListener listener) {
        EasyThread.Builder.createSingle().build().execute(() -> {
            getRequest(address, listener);
        });
    }

    /**
     * jsonStr is sent unchanged as the request body; no JSON validation happens here.
     */
    public static void post(final String address, final String jsonStr, final HttpCallbackListener listener) {
        EasyThread.Builder.createSingle().build().execute(() -> {
            postRequest(address, jsonStr, listener);
        });
    }

    private static void getRequest(String address, HttpCallbackListener listener) {
        // callState turns true only after a 200 body has been read to the end, and it alone picks
        // onSuccess over onFailed below.
        boolean callState = false;
        String result = "";
        URL url = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream baos = null;
        byte[] buffer = null;
        try {
            url = new URL(address);

            PLog.e(address);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(METHOD_GET);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0;");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.connect();
            // Only exactly 200 counts as success, so other 2xx codes such as 204 are reported
            // through onFailed with the code text.
            if (connection.getResponseCode() == 200) {
                is = connection.getInputStream();
                baos = new ByteArrayOutputStream();
                buffer = new byte[1024];
                int len = -1;
                // Copies in 1024-byte chunks until read returns -1 at end of stream, e.g. a
                // 2500-byte body arrives as 1024, 1024 and 452 bytes.
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // toString() decodes the bytes with the platform default charset, not from any
                // response header.
                result = baos.toString();
                callState = true;
            } else {
                result = "请求失败 code:" + connection.getResponseCode();
            }
        } catch (MalformedURLException e) {
            // getMessage() can be null for some exceptions, in which case onFailed receives null.
            result = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {
            result = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                result = e.getMessage();
                e.printStackTrace();
            }
        }

        // Logs the body or the error text before the listener sees it.
        PLog.e(result);

        if (callState) {
            listener.onSuccess(result);
        } else {
            listener.onFailed(result);
        }
    }

    private static void postRequest(String address, String paramStr, HttpCallbackListener listener) {
        boolean callState = false;
        String result = "";
        URL url = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream baos = null;
        try {
            url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(METHOD_POST);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0;");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            connection.setRequestProperty("Connection", "Keep-Alive");//维持长连接
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setDoInput(true);
            // setDoOutput must be set before getOutputStream is called, or the body cannot be
            // written.
            connection.setDoOutput(true);//允许向服务端发送请求体参数
            connection.setUseCaches(false);
            // getOutputStream already opens the connection, so the body is written first and the
            // later connect() call does nothing further.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.write(paramStr);
            wr.flush();
            connection.connect();
            // Same success rule and chunked read as in getRequest.
            if (connection.getResponseCode() == 200) {
                is = connection.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                result = baos.toString();
                callState = true;
            } else {
                result = "请求失败 code:" + connection.getResponseCode();
            }


        } catch (MalformedURLException e) {
            result = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {

            result = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                result = e.getMessage();
                e.printStackTrace();
            }
        }

        PLog.e(result);

        if (callState) {
            listener.onSuccess(result);
        } else {
            listener.onFailed(result);
        }
    }
}
