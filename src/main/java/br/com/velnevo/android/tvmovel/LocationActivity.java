package br.com.velnevo.android.tvmovel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import org.apache.http.HttpStatus;

public class LocationActivity extends Activity implements Runnable {

    private ProgressDialog progressDialog = null;
    // メインハンドラ
    private Handler mainHandler = new Handler();
    // スレッド終了を待つダイアログ
    private static ProgressDialog waitDialog;
    private Thread workerThread;
    private static String postHeader = "";
    private static String postData = "";

    /**
     * 終了時ハンドラ
     */
    private Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            // ダイアログを閉じ
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
            finish();
        }
    };


    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("sugteleviewer_br", "LocationActivity::onCreate in");

        // タイトル部を消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // 進捗ダイアログを作成
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.PrgrsMsg));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Intentオブジェクトの受け取り
        Intent getIntent = getIntent();
        postHeader = getIntent.getStringExtra("mPostHeader");
        if(postHeader.indexOf("none") < -1) {
            finish();
        }

        postHeader = getIntent.getStringExtra("mPostHeader");
        postData = getIntent.getStringExtra("mPostData");
        Log.i("sugteleviewer_br", "LocationActivity::mPostData[" + postData.toString() + "]");
        Log.i("sugteleviewer_br", "LocationActivity::onCreate:mPostData" + postData);

        Log.i("sugteleviewer_br", "LocationReceiver::onCreate:chkGpsService : off!");
        
        Log.i("Teste_Shared_Preferences", "mPostData: [" + postData.toString()+"]");
        showWaitDialog();
        
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("sugteleviewer_br", "LocationActivity::onDestroy");
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        Log.i("sugteleviewer_br", "LocationActivity::onPause");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    private void showWaitDialog() {
    	Log.i("sugteleviewer_br", "LocationActivity::setWait");
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("Um momento,por favor.");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setCancelable(false);
        
     // 表示
        waitDialog.show();
        
        workerThread = new Thread(this); // 別スレ起動
        workerThread.start();
        
    }
    
    private void sendPostData() {
    	
    	StringBuffer strbrPostDataBuffer = new StringBuffer();
        strbrPostDataBuffer.append(postHeader);
        strbrPostDataBuffer.append(postData);
        String strUrl = "production".equals("production")
		        ? "https://data.example/" : "http://staging.example/";
        String strPostData = strbrPostDataBuffer.toString();
        if (DataSender.httpPost(this, strUrl, strPostData, 30000) != HttpStatus.SC_OK) {
            // 失敗した場合は通知を出す
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                    	@Override
                    	public void run() {
                    		Toast.makeText(LocationActivity.this, R.string.sendfailed,
                    				Toast.LENGTH_LONG).show();
                    	}
                    });
                }
            }).start();

            DataSender.queuePostData(this, strPostData); // 失敗時キューに突っ込む
            DataSender.scheduleRetry(this);
        }

        // 初回送信後は情報のクリア
        SharedPreferences regPrefs = getApplicationContext().getSharedPreferences(
                "regist", MODE_PRIVATE);
        Boolean bFirstTime = regPrefs.getBoolean("firsttime", false);
        if (bFirstTime == true) {
            SharedPreferences.Editor regEditor = regPrefs.edit();
            regEditor.putString("UserName", null);
            regEditor.putString("PhoneNumber", null);
            regEditor.putString("ContactEmail", null);
            regEditor.putBoolean("firsttime", false);
            regEditor.putBoolean("FirstSent", true);
            regEditor.commit();
            stopService(new Intent(LocationActivity.this, SUG_NotificationService.class));
        }
        Log.i("sugteleviewer_br", "LocationActivity:POST(Finish!)");
    }   
    

    @Override
    public void run() {        
        try {
            Thread.sleep(300);
            sendPostData();
        } catch (InterruptedException e) {
            // NOP
        }
        // 終了メッセージを送信
        finishHandler.sendEmptyMessage(0);
    }

}
