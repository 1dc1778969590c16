/*
 * Gathers helpers for form POST requests, pulling a URL out of a JSON string wrapped in an XML
 * document, converting between date strings and int arrays with a zero-based month, resolving a
 * content URI to a file path, and small question and score formatting. postByName builds a
 * one-field form and delegates to postForm, whose result it passes back. The date parsers produce
 * the same zero-based month that formatDate and formatDateTime add 1 back to, so a parsed month
 * can be passed straight to the formatters.
 */
package com.talverio.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.talverio.bean.BeanPaper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CommonUtils {

    /**
     * 使用POST方法获取服务器数据
     *
     * @param url  服务器提供的请求地址
     * @param name 请求携带的参数
     * @return 服务器返回的字符串，获取不到则返回空字符串，发生异常返回null
     */

    public static String postByName(String url, String name) {
        String json = null;

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            // String.valueOf turns a null name into the text "null" rather than omitting the
            // field.
            params.add(new BasicNameValuePair("name", String.valueOf(name)));
            // postForm catches its own errors, so a failed request usually comes back as "" rather
            // than null.
            json = postForm(url, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 通过POST发送数据，并获取返回结果
     *
     * @param url    服务器地址
     * @param params 需要传递的参数 可为null
     * @return 服务器返回的字符串数据 若发生异常 则返回的字符串为空
     */
    private static String postForm(String url, List<NameValuePair> params) {
        String result = "";
        HttpPost httpPost = null;
        try {
            // A new client is created per call, so no connections or cookies carry between
            // requests.
            HttpClient httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(url);
            if (params != null) {
                // Parameters are form-encoded as UTF-8; with null params the POST has no body.
                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                httpPost.setEntity(entity);
            }
            //设置连接超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT,
                    (int) TimeUnit.SECONDS.toMillis(10));
            //设置响应超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT,
                    (int) TimeUnit.SECONDS.toMillis(30));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Only an HTTP 200 response has its body read; any other status leaves the result as
            // "".
            if (httpResponse != null &&
                    httpResponse.getStatusLine() != null &&
                    httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpPost != null) {
                // Aborting in finally releases the request's connection whether or not the call
                // succeeded.
                httpPost.abort();
            }
        }
        return result;
    }

    /**
     * 从xml中解析出url
     *
     * @param sourceXml 返回结果xml
     * @return 服务器返回的结果是封装在xml格式下的json字符串，解析url时需要两次解析。
     */

    public static String parseUrlFromXml(String sourceXml) {


        InputStream inputStream = null;
        String url = null;

        // Empty or null input returns null at once; the stream has not been opened yet at this
        // point.
        if (TextUtils.isEmpty(sourceXml)) {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return url;
        }


        try {
            XmlPullParserFactory pullParserFactory;
            XmlPullParser xmlPullParser = null;

            //哪一个string，这里直接写判断，如果添加了新的从这里修改
            int NUM_STRING = 1;
            try {
                inputStream = new ByteArrayInputStream(sourceXml.getBytes("utf-8"));
                pullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParser = pullParserFactory.newPullParser();
                xmlPullParser.setInput(inputStream, "utf-8");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 解析器创建失败时这里抛出的异常由外层捕获
            int eventType = xmlPullParser.getEventType();
            int numString = NUM_STRING;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    // 从节点开始解析
                    case XmlPullParser.START_TAG:
                        String nodeName = xmlPullParser.getName();
                        // Tag names match case-insensitively; after the first match numString is
                        // 2, so later <string> elements are skipped.
                        if ("string".equalsIgnoreCase(nodeName) && numString == NUM_STRING) {

                            String text = xmlPullParser.nextText();
                            if (!TextUtils.isEmpty(text)) {
                                // The element text must itself be a JSON object with a "URL" key;
                                // invalid JSON or a missing key throws and is caught below,
                                // leaving url null.
                                JSONObject jsonObject = new JSONObject(text);
                                url = jsonObject.getString("URL");
                            }
                            numString++;
                        }
                        break;
                    default:
                        break;
                }
                // After nextText() the parser sits on the end tag, so next() continues from there.
                eventType = xmlPullParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stream is closed on every path after parsing, including after a caught exception.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * 解析日期 yyyy-MM-dd
     *
     * @param dateTime 日期文本
     * @return 返回解析的日期, 没有日期部分返回null
     */
    public static int[] parseDate(String dateTime) {
        int[] date = null;
        if (!TextUtils.isEmpty(dateTime)) {
            // Needs exactly three dash-separated parts; any other count returns null.
            String[] datetime = dateTime.split("-");
            if (datetime != null && datetime.length == 3) {
                try {
                    // The month is stored zero-based, so "03" becomes 2; any non-numeric part
                    // returns null.
                    date = new int[]{Integer.parseInt(datetime[0]), Integer.parseInt(datetime[1]) - 1, Integer.parseInt(datetime[2])};
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return date;
    }

    public static String formatDate(int year, int month, int day) {
        // Adds 1 back to the zero-based month, zero-padded: month index 2 prints as "03".
        return String.format("%04d-%02d-%02d", year, month + 1, day);
    }

    public static String formatDateTime(int year, int month, int day, int hourOfDay, int minute, int second) {
        // Year and hour are space-padded, not zero-padded, so hour 9 prints as " 9" and the gap
        // between date and time becomes two spaces.
        return String.format("%4d-%02d-%02d %2d:%02d:%02d", year, month + 1, day, hourOfDay, minute, second);
    }

    /**
     * 解析日期时间
     *
     * @param dateTime 日期时间
     * @return 返回解析的日期时间, 日期不完整则返回 null
     */
    public static int[] parseDateTime(String dateTime) {
        int[] datetimes = null;
        if (!TextUtils.isEmpty(dateTime)) {
            // A single-digit hour from formatDateTime leaves two spaces, so splitting on one space
            // gives three parts (one empty) and the two-space split is tried instead.
            String[] datetime = dateTime.split(" ");
            if (datetime == null || datetime.length != 2) {
                datetime = dateTime.split("  ");
            }
            if (datetime != null && datetime.length == 2 && !TextUtils.isEmpty(datetime[0]) && !TextUtils.isEmpty(datetime[1])) {
                String[] days = datetime[0].split("-");
                String[] times = datetime[1].split(":");
                // Needs a three-part date and a three-part time; the month is made zero-based as
                // in parseDate.
                if (days != null && days.length == 3 && times != null && times.length == 3) {
                    try {
                        datetimes = new int[]{Integer.parseInt(days[0]), Integer.parseInt(days[1]) - 1, Integer.parseInt(days[2]), Integer.parseInt(times[0]), Integer.parseInt(times[1]), Integer.parseInt(times[2])};
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return datetimes;
    }

    public static void fillDefaultTitle3rd(List<BeanPaper.Question> questions, String title3rd) {
        // Only questions with an empty title3rd are filled; existing values stay. A null list
        // throws.
        for (BeanPaper.Question question : questions) {
            if (TextUtils.isEmpty(question.getTitle3rd())) {
                question.setTitle3rd(title3rd);
            }
        }

    }

    public static String getPathFromUri(final Activity activity, final Uri uri) {

        String path = "";
        // managedQuery ties the cursor's lifecycle to the activity, so it is not closed here.
        Cursor cursor = activity.managedQuery(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);

        if (cursor != null) {
            // Throws if the provider lacks the DATA column; an empty cursor leaves path as "".
            int indexColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(indexColumn);
            }
        } else {
            String pathUri = Uri.decode(uri.toString());
            if (!TextUtils.isEmpty(pathUri)
                    && pathUri.startsWith("file://")) {
                path = pathUri.replace("file://", "");
            }

        }
        return path;
    }

    public static String formatScoreFraction(int fraction) {
        // Builds e.g. "(85/100)" from 85; the denominator is always 100.
        String result = "(" + fraction;
        result += "/100)";
        return result;
    }

}
