/*
 * Queues text payloads in the "pref" SharedPreferences under numbered keys PostData1..N, with a
 * matching DateTime stamp for each and a RetryDataCnt counter, and replays them to a collector
 * with HTTP POST. queuePostData appends an entry and calls advanceRetryDates, which shifts old
 * stamps forward. sendRetryData posts each due entry through httpPost, deletes the ones that were
 * sent, packs the rest back toward index 1 and calls scheduleRetry, which asks DoActionReceiver
 * for a run one interval after the latest stamp. httpPost sends nothing until setUserAgent has
 * given it a non-null agent. All state lives in static fields and the shared preference file.
 */
package br.com.velnevo.android.tvmovel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DataSender {

    /**
     * Set only through setUserAgent; while it is null, httpPost logs an error and returns -1
     * without opening a connection.
     */
    private static String userAgent = null;
    /**
     * Holds the integer "status" field of the JSON body from the most recent 200 response that
     * parsed.
     */
    private static int lastStatus;
    /**
     * One retry period of 60000 ms (one minute), used by the due check in sendRetryData, by
     * advanceRetryDates and by scheduleRetry.
     */
    private static int retryIntervalMillis = 60000;

    /**
     * Parses the 14-digit second-precision stamps written by queuePostData, updateRetryTime and
     * advanceRetryDates, which all use this same pattern, so a stamp reads back to the second it
     * was written.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 送信を行う
     *
     * @param context 実行するコンテキスト
     * @param url        接続先URL
     * @param strParam   送信データ
     * @param iTimeOut   送信の際のTimeOut処理
     * @return 送信した際のレスポンスコード
     */
    public static int httpPost(Context context, String url, String strParam, int iTimeOut) {
        // This timestamp is used only in the log line below.
        Date dCurrentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Log.w("sugteleviewer_br", "HttpPostString::httpPost:" + formatter.format(dCurrentDate) + ", url[" + url
                + "], timeout[" + Integer.toString(iTimeOut) + "], param[" + strParam + "], con[" + context.toString() + "]");

        // Stays -1 and is returned as-is whenever no response with a status line arrives, for
        // example on a null user agent or an exception before or during execute.
        int httpresp = -1;

        HttpResponse response = null;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("pref",
                Context.MODE_PRIVATE);
        // A stored ServerUrl overrides the url argument; the argument is used only when that key
        // is absent.
        url = pref.getString("ServerUrl", url);

        if (userAgent == null) {
            Log.e("sugteleviewer_br", "HttpPostString::mUserAgent:null");
        } else {
            try {
                // Each call builds its own DefaultHttpClient, and both branches of the finally
                // block below shut its connection manager down.
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParams = client.getParams();
                // 通信先を記述
                HttpPost post = new HttpPost(url);

                // タイムアウト時間の設定
                HttpConnectionParams.setConnectionTimeout(httpParams, iTimeOut);
                // The same iTimeOut in milliseconds bounds connecting, waiting on the socket and
                // waiting for a pooled connection; sendRetryData passes 30000.
                HttpConnectionParams.setSoTimeout(httpParams, iTimeOut);
                ConnManagerParams.setTimeout(httpParams, iTimeOut);

                String respStr = null;
                SharedPreferences.Editor editor = pref.edit();

                // UserAgentの設定
                httpParams.setParameter(HTTP.USER_AGENT, userAgent);

                try {
                    // POSTに渡すパラメータをセット
                    String strTrimmed = strParam.replaceAll("\\s+$","");
                    // Trailing whitespace is stripped, then the text is URL-encoded here and
                    // form-encoded again by UrlEncodedFormEntity, so the server gets it encoded
                    // twice: a space becomes "+" here and "%2B" in the body.
                    String strPost = URLEncoder.encode(strTrimmed, "UTF-8");
                    nvps.add(new BasicNameValuePair("post", strPost));
                    post.setEntity(new UrlEncodedFormEntity(nvps));
                    // UrlEncodedFormEntity formats its parameters when it is built, so clearing
                    // the list afterwards leaves the request body unchanged.
                    nvps.clear();

                    Log.i("sugteleviewer_br", "httppost! ");
                    // PostCache holds a payload from an earlier call. The finally block below
                    // always clears it, so a value is only found here when an earlier call stopped
                    // between the write below and that finally.
                    String cacheStr = pref.getString("PostCache",null);
                    if(cacheStr!=null){
                        Log.i("sugteleviewer_br","Enviando cache...");
                        // The cached payload goes to the same URL with its own client, the same
                        // timeouts and the same agent. Its response is ignored, and any failure is
                        // only logged, so the main post still goes ahead.
                        try {
                            HttpClient cacheclient = new DefaultHttpClient();
                            HttpParams cacheparams = cacheclient.getParams();
                            HttpPost cachepost = new HttpPost(url);
                            HttpConnectionParams.setConnectionTimeout(cacheparams, iTimeOut);
                            HttpConnectionParams.setSoTimeout(cacheparams, iTimeOut);
                            ConnManagerParams.setTimeout(cacheparams, iTimeOut);
                            List<NameValuePair> cachenvps = new ArrayList<NameValuePair>(1);
                            // The cached text was trimmed when it was stored, so it is only
                            // encoded here, not trimmed again.
                            cachenvps.add(new BasicNameValuePair("post", URLEncoder.encode(cacheStr, "UTF-8")));
                            cachepost.setEntity(new UrlEncodedFormEntity(cachenvps));
                            cachenvps.clear();
                            cacheparams.setParameter(HTTP.USER_AGENT, userAgent);
                            cacheclient.execute(cachepost);
                            cacheclient.getConnectionManager().shutdown();
                            Log.i("sugteleviewer_br","Cahche Enviado!");
                        }catch (Exception e){
                            Log.i("sugteleviewer_br","Erro ao enviar cache:"+e.getMessage());
                        }
                    }
                    Log.e("sugteleviewer_br","Cache Criado!");
                    // The current payload is persisted before the request runs, so it survives if
                    // the process stops during execute.
                    editor.putString("PostCache", strTrimmed);
                    editor.commit();
                    // 送信実行
                    response = client.execute(post);
                    Log.i("sugteleviewer_br", "httpafter! ");
                } catch (ClientProtocolException e) {
                    Log.w("sugteleviewer_br", "HttpPostString::HttpPost:ClientProtocolException:" + url, e);
                } catch (SocketException e) {
                    Log.e("sugteleviewer_br", "HttpPostString::HttpPost:SocketException:");
                } catch (UnknownHostException e) {
                    Log.e("sugteleviewer_br", "HttpPostString::UnknownHostException:");
                } catch (Exception e) {
                    Log.e("sugteleviewer_br", "HttpPostString::" + e.getMessage());
                } finally {
                    // The cache is cleared however the attempt ended: success, an error status, a
                    // caught exception, or a failure before execute.
                    editor.putString("PostCache", null);
                    editor.commit();
                    Log.e("sugteleviewer_br","Cache Esvaziado!");
                    // httpresp changes only when both the response and its status line are
                    // non-null.
                    if (response != null) {
                        StatusLine stapusLine = response.getStatusLine();
                        if (stapusLine != null) {
                            httpresp = stapusLine.getStatusCode();
                            Log.i("sugteleviewer_br", "httpresp: " + httpresp);
                        }
                    }

                    Log.w("sugteleviewer_br", "HttpPostString::ResponceCode:" + httpresp);
                    // Only a 200 response has its body read; any other code just shuts the client
                    // down and returns that code.
                    if (httpresp == HttpStatus.SC_OK) {

                        HttpEntity resEntity = response.getEntity();
                        try {
                            // A parse or I/O failure leaves respStr null. consumeContent then
                            // releases the entity whether or not reading worked.
                            respStr = EntityUtils.toString(resEntity);
                        } catch (ParseException e) {
                            Log.e("sugteleviewer_br", "HttpPostString:JsonParserError");
                            respStr = null;
                        } catch (IOException e) {
                            Log.e("sugteleviewer_br", "HttpPostString:JsonIOException");
                            respStr = null;
                        } finally {
                            try {
                                resEntity.consumeContent();
                            } catch (IOException e) {
                                Log.e("sugteleviewer_br", "HttpPostString:ConsumeContentIOException");
                            }
                        }

                        client.getConnectionManager().shutdown();

                        // A body that is not a JSON object with an integer "status" makes these
                        // lines throw. The outer catch logs it, lastStatus keeps its old value,
                        // and the method still returns 200.
                        JSONObject jsonObj = new JSONObject(respStr);
                        lastStatus = jsonObj.getInt("status");

                        Log.w("sugteleviewer_br", "respstatus:" + lastStatus);

                        Log.w("sugteleviewer_br", "statuscode:" + lastStatus);
                    } else {
                        client.getConnectionManager().shutdown();
                    }
                }
            } catch (Exception e) {
                // Catches anything thrown while setting up or in the finally block, so the caller
                // always gets a code rather than an exception.
                Log.w("sugteleviewer_br", "HttpPostString::Exceptionxxx:", e);
            }
        }
        // The HTTP status code, or -1 when no status was obtained; sendRetryData treats anything
        // other than 200 as a failure.
        return httpresp;
    }

    /**
     * Appends at index RetryDataCnt+1. With a count of 2, it writes PostData3 and DateTime3 and
     * stores a count of 3. This assumes live entries fill 1..RetryDataCnt, which the packing at
     * the end of sendRetryData restores.
     */
    public static void queuePostData(Context context, String strPostData) {
        Log.w("sugteleviewer_br", "HttpPostString::updatePostData : PostData[" + strPostData + "], con["
                + context.toString() + "]");
        String strKey;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("pref",
                Context.MODE_PRIVATE);

        Editor edit = pref.edit();

        Log.w("sugteleviewer_br", "HttpPostString::updatePostData : RetryDataCnt =" + pref.getInt("RetryDataCnt", 0));
        // データ更新
        int nRetryDataCnt = pref.getInt("RetryDataCnt", 0) + 1;
        strKey = "PostData" + Integer.toString(nRetryDataCnt);
        edit.putString(strKey, strPostData);
        edit.putInt("RetryDataCnt", nRetryDataCnt);
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // The new entry is stamped with the current time, so sendRetryData first finds it due
        // between 60 and 61 seconds later.
        edit.putString("DateTime" + Integer.toString(nRetryDataCnt), formatter.format(date));
        // Committed before advanceRetryDates, which reads the count and stamps back from the
        // preferences.
        edit.commit();
        Log.w("sugteleviewer_br", "HttpPostString::updatePostData : RetryDataCnt =" + nRetryDataCnt + " Key["
                + strKey + "], Date[" + formatter.format(date) + "]");

        // Moves older stamps forward. The new entry is too recent to meet the age test there, so
        // it stays unchanged.
        advanceRetryDates(context);
    }

    /**
     * リトライ対象をリプレースするために時間を更新する
     *
     * @param con
     *            	実行するコンテキスト
     * @param strPostData
     *            	リストレイをするデータ
     * @param i
     *           	リストする位置
     */
    public static void updateRetryTime(Context con, String strPostData, int i) {
        // Rewrites only DateTime<i> with the current time and leaves PostData<i> and the count
        // alone; strPostData is used only for logging. sendRetryData calls it with a 1-based index
        // after a failed send, so that entry waits another interval.
        Log.w("sugteleviewer_br", "HttpPostString::updatePostData : PostData[" + strPostData + "], con["
                + con.toString() + "]" + " i=" + Integer.toString(i));

        SharedPreferences pref = con.getApplicationContext().getSharedPreferences("pref",
                Context.MODE_PRIVATE);

        Editor edit = pref.edit();

        Log.w("sugteleviewer_br",
                "HttpPostString::updatePostDataForRetry RetryDataCnt= " + pref.getInt("RetryDataCnt", 0));

        // データ更新
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // i is not checked against the count, so an index with no entry gets a DateTime key
        // without a PostData key.
        edit.putString("DateTime" + Integer.toString(i), formatter.format(date));
        edit.commit();
        Log.w("sugteleviewer_br", "HttpPostString::updatePostDataForRetry : i =" + Integer.toString(i)
                + " , Date[" + pref.getString("DateTime" + i, "") + "]");
    }

    /**
     * ユーザーエージェントのセットを行う
     *
     * @param userAgent ユーザーエージェント
     */
    public static void setUserAgent(String userAgent) {
        // Static and shared by every caller; it must be set before httpPost will send anything.
        DataSender.userAgent = userAgent;
    }

    /**
     * 保存された送信データを再送する
     * @param con 実行するコンテキスト
     */
    @SuppressWarnings("deprecation")
    public static boolean sendRetryData(Context con) {

        // Returns true only when the last send tried in this pass succeeded. A failed send, an
        // unreadable stamp, a pass with nothing sent, or no queue at all gives false.
        SharedPreferences pref = con.getApplicationContext().getSharedPreferences("pref",
                Context.MODE_PRIVATE);

        // With no RetryDataCnt key there is no queue, and the method returns false at the end
        // without touching anything.
        if ( pref.contains("RetryDataCnt") ) {
            Log.i("Teste_Shared_Preferences", "Entrou no Envio de informações off-line");
            Editor edit = pref.edit();
            boolean res = false;

            // With BootReceiverFlag set, every entry counts as due whatever its stamp, and the
            // stamps are not advanced first. The flag and BootReceiverDate are removed after the
            // loop.
            Boolean bBootReceiver = pref.getBoolean("BootReceiverFlag", false);
            Boolean bRetryResult = false;
            if(!bBootReceiver){
                advanceRetryDates(con);
            }

            // The count is read once. Entries sent during the loop lower the stored count, but
            // indices are not renumbered until after the loop, so 1..nRetryDataCnt stays valid
            // throughout.
            int nRetryDataCnt = pref.getInt("RetryDataCnt", 0);
            Log.w("sugteleviewer_br", "HttpPostString::postRetryData : bBootReceiver[" + Boolean.toString(bBootReceiver)
                    + "], nRetryDataCnt[" + Integer.toString(nRetryDataCnt) + "], con[" + con.toString() + "]");
            Date nowDate =new Date();

            for(int i=0; i < nRetryDataCnt; i++) {
                Log.w("sugteleviewer_br", "HttpPostString::postRetryData :i= "+ i);
                Log.w("sugteleviewer_br", "HttpPostString::postRetryData :nRetryDataCnt= "+ nRetryDataCnt);

                String strDateTimeKey = "DateTime" + Integer.toString(i + 1);
                String strDateTime = pref.getString(strDateTimeKey, "");

                String strKey = "PostData" + Integer.toString(i + 1);
                // A missing key reads as "", and the length checks below then skip both the due
                // check and the send.
                String strData = pref.getString(strKey, "");
                Log.i("Teste_Shared_Preferences", "Informações a serem enviadas: "+ strData);
                Log.w("sugteleviewer_br", "HttpPostString::postRetryData : DateTime[" + strDateTime + "], strData["
                        + strData + "]");

                bRetryResult = false;
                long lDate = 0;
                if (bBootReceiver) {
                    bRetryResult = true;
                } else {
                    if (strDateTime.length() > 0) {

                        Date dtPostDate = null;
                        try {
                            dtPostDate = dateTimeFormat.parse(strDateTime);
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                            // An unparsable stamp ends the whole pass at once, with no packing, no
                            // scheduling and no reset of the boot flag.
                            return false;
                        }
                        // lDate is the entry's age minus one interval. For an entry stamped 90 s
                        // ago, lDate = 90000 - 60000 = 30000.
                        lDate = nowDate.getTime() - dtPostDate.getTime() - retryIntervalMillis;

                        Log.w("sugteleviewer_br", "HttpPostString::lDate : " + Long.toString(lDate));
                        // Due when the age is from 60 s up to just under 61 s, or over 120 s. The
                        // 90 s example gives 30000, which is neither, so that entry waits.
                        if ((0 <= lDate && lDate < 1000) || lDate > retryIntervalMillis) {
                            bRetryResult = true;
                        }
                    }
                }

                // リトライデータの送信試行
                if (bRetryResult && strData.length() > 0) { // データがなければ何も送信しない
                    Log.i("Teste_Shared_Preferences", "Vai realizar o envio de informações");
                    // Newlines become carriage returns before sending, and httpPost caches this
                    // converted text.
                    String strParam = strData.replaceAll("\n","\r");

                    // This is only the fallback; httpPost uses the ServerUrl preference instead
                    // whenever it is stored.
                    String url = "http://staging.data-collector.example/";

                    if ("production" ==
                            "production") {
                        url = "https://data-collector.example/";
                    }

                    // Each retry allows 30 seconds for connecting and for reads.
                    Integer httpresp = httpPost(con, url, strParam,
                            30000);
                    // Any code other than 200 counts as failure, including -1 when no response
                    // came back.
                    if (httpresp != HttpStatus.SC_OK) {
                        Log.i("Teste_Shared_Preferences", "Informações não enviadas. ERRO. HttpResult: " + httpresp.toString());
                        Log.i("sugteleviewer_br", "retry failed");
                        // The failed entry is restamped to now. The loop stops after the pause
                        // below, so later entries wait for the next pass.
                        updateRetryTime(con, strParam, i + 1);
                        res = false;

                        // 失敗時の送信メッセージ表示
                        if (strParam.indexOf("registerInformation") >= 0) {
                            Intent retryErrorMessegaNotify = new Intent(con, SUG_NotificationService.class);
                            retryErrorMessegaNotify
                            .setFlags(11);
                            con.startService(retryErrorMessegaNotify);
                            Log.i("sugteleviewer_br", "HttpPostString::start SUG_NotificationService");
                        }

                        // 連続送信防止
                        try {
                            // A one-second pause before leaving the loop keeps attempts from
                            // running back to back.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w("sugteleviewer_br", "MobileWebDiaryService::onStart:InterruptedException", e);
                        }
                        break;
                    } else {
                        res = true;
                        Log.i("Teste_Shared_Preferences", "Informações enviadas com sucesso.");

                        // A registerInformation payload that was sent stops
                        // SUG_NotificationService and records FirstSent in the separate "regist"
                        // preferences.
                        if (strParam.indexOf("registerInformation") >= 0) {
                            Intent sendResulMessegeNotify = new Intent(con, SUG_NotificationService.class);
                            con.stopService(sendResulMessegeNotify);

                            SharedPreferences.Editor editSP = con.getSharedPreferences("regist",
                                    Context.MODE_PRIVATE).edit();
                            //保存第一次注册信息已经成功send过了
                            editSP.putBoolean("FirstSent", true);
                            editSP.commit();
                        }

                        Log.i("sugteleviewer_br", "transmit succeed!! strDateTimeKey = " + strDateTimeKey + " key "
                                + pref.getString(strDateTimeKey, ""));

                        // Deleting the entry leaves a gap at this index. The stored count is
                        // re-read and lowered by one, and the packing after the loop fills the
                        // gap.
                        edit.remove(strDateTimeKey);
                        edit.remove(strKey);
                        int tmpctr = pref.getInt("RetryDataCnt", 0) - 1;
                        edit.putInt("RetryDataCnt", tmpctr);
                        edit.commit();
                        Log.i("sugteleviewer_br", " tmpctr = " + tmpctr);
                        Log.i("sugteleviewer_br", "pref retryDataCnt = " + pref.getInt("RetryDataCnt", 0));
                    }
                }
            }
            // 起動時のアラーム受信でデータが送信された場合にフラグをリセット
            if (bBootReceiver) {
                // The boot flag is cleared only after a boot-triggered pass, so later passes go
                // back to the timestamp rules.
                edit.remove("BootReceiverFlag");
                edit.remove("BootReceiverDate");
                edit.commit();
            }

            // The count after the loop decides the clean-up: none left, one left, or two or more.
            int tmpctr = pref.getInt("RetryDataCnt", 0);
            if (tmpctr == 0) {
                Log.i("sugteleviewer_br", "RetryDataCnt=0!!");
                // Removing the counter makes the next call return false at the contains check, and
                // the pending task is cancelled because nothing is left to retry.
                edit.remove("RetryDataCnt");
                edit.commit();

                Log.w("sugteleviewer_br", "HttpPostString::updatePostData : RetryDataCnt ="
                        + pref.getInt("RetryDataCnt", 0));
                DoActionReceiver.cancelNextTask(con);
                return res;
            }
            if (tmpctr == 1) {
                Log.i("sugteleviewer_br", "RetryDataCntTemp=1");
                // The survivor is moved unless it already sits at index 1 of a one-entry queue.
                // Example: n = 3, entries 1 and 2 sent. Index 2 is empty, so j moves to 3, entry 3
                // is copied into slot 1, and slot 3 is removed.
                if (nRetryDataCnt != 1 || !pref.contains("DateTime1")) {
                    // 残っている1件を1番目の位置に移す
                    int j = 2;
                    while (j <= nRetryDataCnt) {
                        Log.w("sugteleviewer_br",
                                "HttpPostString::DateTime : pref.getString" + pref.getString("DateTime" + j, ""));
                        // Presence is judged by the DateTime key alone; the PostData at the same
                        // index moves with it.
                        if (!pref.contains("DateTime" + j)) {
                            j++;
                            Log.w("sugteleviewer_br",
                                    "HttpPostString::DateTime : index1 " + j + " nRetryDataCnt=" + nRetryDataCnt);
                            continue;
                        }
                        String strDateTime = pref.getString("DateTime" + j, "");
                        String strData = pref.getString("PostData" + j, "");
                        edit.putString("DateTime" + "1", strDateTime);
                        edit.putString("PostData" + "1", strData);
                        edit.commit();
                        Log.w("sugteleviewer_br",
                                "HttpPostString::DateTime : index1 " + j + " datetime="
                                        + pref.getString("DateTime" + j, ""));
                        // Removes the copied source and any keys after it up to the old count, so
                        // only slot 1 remains.
                        for (; j <= nRetryDataCnt; j++) {
                            edit.remove("DateTime" + j);
                            edit.remove("PostData" + j);
                            edit.commit();
                            Log.w("sugteleviewer_br",
                                    "HttpPostString::DateTime : cntIndex remove all(\u7e3a\u8599\uff05\u7e3a\u6a8e\uff69\uff7a\u7e3a\uff67\u7e3a\uff6a\u7e3a\ufffd\u2192\ufffd?\ufffd\uff70\u7e67\ufffd " + j);
                        }
                        break;
                    }
                } else {
                    Log.i("sugteleviewer_br", "nRetryDataCnt=1");
                }
                // Schedules the next run from the remaining stamp, which is now at index 1 where
                // scheduleRetry looks.
                scheduleRetry(con);
                return res;
            }
            // 2個以上残ってたら前に詰める
            Log.i("sugteleviewer_br", "RetryDataCntTemp>2");
            // Packing: each empty slot i takes the first later occupied slot k. Example with n = 4
            // and slots 2 and 4 left: i = 1 takes slot 2, then i = 2 takes slot 4, and slots 3 and
            // 4 find nothing later.
            for (int i = 1; i <= nRetryDataCnt; i++) {
                if (!pref.contains("DateTime" + i)) {// i番目が無いなら後ろに存在するかチェックし後ろに値があったら持ってくる
                    for (int k = i; k <= nRetryDataCnt; k++) {
                        if (!pref.contains("DateTime" + k)) {
                            Log.w("sugteleviewer_br",
                                    "HttpPostString::DateTime : retry > 2 sort continue2 " + k);
                            continue;
                        }
                        String strDateTime = pref.getString("DateTime" + k, "");
                        String strData = pref.getString("PostData" + k, "");
                        edit.putString("DateTime" + i, strDateTime);
                        edit.putString("PostData" + i, strData);
                        // The source is removed in the same commit, so a later i cannot pick the
                        // same entry up again.
                        edit.remove("DateTime" + k);
                        edit.remove("PostData" + k);
                        edit.commit();
                        Log.w("sugteleviewer_br",
                                "HttpPostString::DateTime : retry > 2 sort " + k + " datetime=" + strDateTime);
                        break;
                    }
                } else {
                    Log.w("sugteleviewer_br", "HttpPostString::DateTime : retry > 2 sort continue" + i);
                }
            }
            // Runs after packing because scheduleRetry reads only indices 1..RetryDataCnt.
            scheduleRetry(con);
            return res;
        }

        // Reached only when no queue counter exists.
        return false;
    }

    /**
     * 時間を進める
     * @param con 実行するコンテキスト
     */
    public static void advanceRetryDates(Context con) {
        SharedPreferences pref = con.getApplicationContext().getSharedPreferences("pref",
                Context.MODE_PRIVATE);

        Editor edit = pref.edit();

        // One "now" is used for every entry, so all of them are compared against the same instant.
        Date nowDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        int nRetryDataCnt = pref.getInt("RetryDataCnt", 0);

        for (int i = 0; i < nRetryDataCnt; i++) {
            Log.w("sugteleviewer_br",
                    "HttpPostString::updatePostData : RetryDataCnt(for update) =" + Integer.toString(i));
            // "nodata" stands in for a missing key, so slots left empty are skipped.
            String DateTime = pref.getString("DateTime" + Integer.toString(i + 1), "nodata");
            Log.w("sugteleviewer_br", "HttpPostString::reschedule : dateTimeStr(for update) =" + DateTime);
            if (!DateTime.contains("nodata") && DateTime.length() >= 1) {
                Date dtPostDate = null;
                try {
                    dtPostDate = dateTimeFormat.parse(DateTime);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
                // Only stamps more than 61 s old are moved. They are stepped forward in whole
                // intervals until they reach now, then stepped back one interval.
                if (dtPostDate.getTime() < nowDate.getTime() - retryIntervalMillis - 1000) {
                    Long iNewDate = dtPostDate.getTime();
                    Log.w("sugteleviewer_br", "HttpPostString::updatePost : iNewDate(before) =" + iNewDate);
                    while (iNewDate < nowDate.getTime()) {
                        iNewDate += retryIntervalMillis;
                        Log.w("sugteleviewer_br", "HttpPostString::updatePost : iNewDate(for update) ="
                                + iNewDate);
                    }
                    // Example: a stamp 150 s old steps to -90, -30, then +30 s and stops; taking
                    // one interval off gives now - 30 s. The new age is always more than 0 and at
                    // most 60 s, and the seconds offset within the minute is kept.
                    iNewDate -= retryIntervalMillis;
                    // DateFormat.format accepts the boxed Long as epoch milliseconds.
                    edit.putString("DateTime" + Integer.toString(i + 1), sdf.format(iNewDate));
                    edit.commit();
                    Log.w("sugteleviewer_br",
                            "HttpPostString::updatePost : dateTimeStr(new date) ="
                                    + sdf.format(iNewDate));
                }
            }
        }

    }

    /**
     * 次回実行されるリプレースの時間をセットする
     * @param con 実行するコンテキスト
     */
    public static void scheduleRetry(Context con) {
        SharedPreferences pref = con.getApplicationContext().getSharedPreferences("pref",
                Context.MODE_PRIVATE);

        // Only indices 1..RetryDataCnt are checked, which is why sendRetryData packs entries
        // before calling this.
        int nRetryDataCnt = pref.getInt("RetryDataCnt", 0);
        Date reschaduleDate = null;

        for (int i = 0; i < nRetryDataCnt; i++) { // RetryDataCntTemp全て確認つつ後ろにある最新の時間をもってこなければならない
            Log.w("sugteleviewer_br", "HttpPostString::reschedule : RetryDataCnt =" + Integer.toString(i));
            String dateTimeStr = pref.getString("DateTime" + Integer.toString(i + 1), "nodata");
            Log.w("sugteleviewer_br", "HttpPostString::reschedule : dateTimeStr =" + dateTimeStr);
            if (!dateTimeStr.contains("nodata") && dateTimeStr.length() >= 1) {
                Date dtPostDate = null;
                try {
                    dtPostDate = dateTimeFormat.parse(dateTimeStr);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }

                // Keeps the latest stamp, so the next run follows the most recently stamped entry.
                if (reschaduleDate == null || (reschaduleDate!=null && reschaduleDate.before(dtPostDate))) {
            		reschaduleDate = dtPostDate;	// 最遠の時間をセットする
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Log.w("sugteleviewer_br", "HttpPostString::reschedule : set : reschaduleDate ="
                            + formatter.format(reschaduleDate.getTime()));
                }
            }

        }

        // With no readable stamp, nothing is scheduled and any task already pending is left as it
        // is.
        if (reschaduleDate != null) {
    		Date nowDate = new Date();
    		// A latest stamp more than one interval old is replaced by now. At 90 s old, the next
    		// run is set for now + 60 s; at 20 s old, it is set for now + 40 s.
    		if (nowDate.getTime() > reschaduleDate.getTime() + retryIntervalMillis) {
    			reschaduleDate = nowDate;
    		}

    		// The pending task is cancelled and replaced by one at the chosen stamp plus one
    		// interval.
    		DoActionReceiver.cancelNextTask(con);
                DoActionReceiver.setNextTask(con, reschaduleDate.getTime() + retryIntervalMillis);


                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Log.w("sugteleviewer_br", "HttpPostString::reschedule : reschaduleDate ="
                        + formatter.format(reschaduleDate.getTime() + retryIntervalMillis));

        }

    }
}
