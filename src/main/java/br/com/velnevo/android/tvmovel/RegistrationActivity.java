package br.com.velnevo.android.tvmovel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

/**
 * 登録画面 (氏名・電話番号・メールアドレス)
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {

    private EditText userName;
    private EditText phoneNumber;
    private EditText contactEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        userName = (EditText) findViewById(R.id.userName);
        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        contactEmail = (EditText) findViewById(R.id.contactEmail);
        findViewById(R.id.sendButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = userName.getText().toString();
        String phone = phoneNumber.getText().toString();
        String email = contactEmail.getText().toString();

        // 初回送信後に LocationActivity がクリアする
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("regist",
                MODE_PRIVATE).edit();
        editor.putString("UserName", name);
        editor.putString("PhoneNumber", phone);
        editor.putString("ContactEmail", email);
        editor.putBoolean("firsttime", true);
        editor.commit();

        DataSender.setUserAgent(new WebView(this).getSettings().getUserAgentString());

        Intent intent = new Intent(this, LocationActivity.class);
        intent.putExtra("mPostHeader", "registerInformation\n");
        intent.putExtra("mPostData", name + "\n" + phone + "\n" + email + "\n");
        startActivity(intent);
        finish();
    }
}
