/*
 * Static helpers: date strings from the current clock shifted by whole days, MD5 as lowercase hex,
 * blocking HTTP GET and POST that return the body or "" on any failure, and a dialog that shows
 * long text in a scroll view. GET and POST share one request routine, which chooses POST when a
 * body is given.
 */
package com.ralterix.catering;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 公共工具: 日期串、md5、http 请求、滚动文本对话框
 */
public class pub {

    /**
     * Calendar.add carries across month and year ends, so an offset of -1 on the first of a month
     * gives the last day of the previous month.
     */
    private static String format(String pattern, int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat(pattern, Locale.CHINA).format(cal.getTime());
    }

    /** "yyyy-MM-dd", dayOffset 天之后(负数为之前) */
    public static String getDateStr(int dayOffset) {
        return format("yyyy-MM-dd", dayOffset);
    }

    /** 今天, "yyyyMMdd" */
    public static String getDateStr_NoAllSep() {
        return format("yyyyMMdd", 0);
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public static String getDateTimeStr(int dayOffset) {
        return format("yyyy-MM-dd HH:mm:ss", dayOffset);
    }

    /** "yyyyMMddHHmmss" */
    public static String getDateTimeStr_NoAllSep(int dayOffset) {
        return format("yyyyMMddHHmmss", dayOffset);
    }

    /** 32位小写16进制 md5 (UTF-8) */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // b & 0xFF maps each byte to 0..255, so %02x writes exactly two digits per byte; the
            // 16 digest bytes give 32 characters.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            // Any exception, including a null input failing at getBytes, yields an empty string
            // instead of a throw.
            return "";
        }
    }

    /** GET, 返回内容; 出错返回"" (不要在主线程调用) */
    public static String httpGet(String url) {
        return request(url, null);
    }

    /** POST json, 返回内容; 出错返回"" (不要在主线程调用) */
    public static String httpPost(String url, String json) {
        return request(url, json);
    }

    /**
     * A null json means a GET with the default method; a non-null json means a POST carrying that
     * body as UTF-8.
     */
    private static String request(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws and ends in the catch below
            // as "".
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes, returns "" without reading the
            // body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) baos.write(buffer, 0, len);
                return baos.toString("UTF-8");
            }
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on every path, including the early returns and exceptions above.
            if (conn != null) conn.disconnect();
        }
    }

    /** 文字可滚动的对话框, 带关闭按钮 */
    public static void showScrollableDialog(Context context, String title, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setPadding(40, 20, 40, 20);
        ScrollView sv = new ScrollView(context);
        sv.addView(tv);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton("关闭", null)
                .show();
    }
}
