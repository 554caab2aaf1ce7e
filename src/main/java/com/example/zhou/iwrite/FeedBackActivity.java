/*
 * Collects a feedback title and body, checks them, and posts them as a form, together with the
 * stored user ID, to a server URL taken from resources. The send button goes through
 * canDoFeedContent and then doFeedContent, which disables the button and runs the HTTP call on a
 * background thread. That thread passes the outcome to msgHandler. The handler's handleMessage
 * runs on the main thread, shows a dialog and enables the button again. Only a reply body that
 * contains "success" leads to the thank-you dialog, which closes the screen.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FeedBackActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton ibtn_back;
    private Button btn_feed_content;
    private EditText et_feed_content;
    private EditText et_feed_title;
    /**
     * Created in onCreate on the main thread, so messages sent from the upload thread are handled
     * on the main thread, where dialogs may be shown and the button may be touched.
     */
    private Handler msgHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // The no-argument Handler binds to the Looper of the current thread, which inside onCreate
        // is the main thread.
        msgHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A reply that arrives after the user left has no window to show its dialog in.
                if (isFinishing())
                    return;
                switch (msg.what) {
                    // Covers both a non-2xx HTTP status and an IOException from doFeedContent. The
                    // button is enabled again so the user can retry.
                    case R.integer.PUSH_CONTENT_FAIL:
                        new AlertDialog.Builder(FeedBackActivity.this)
                                .setTitle("温馨提示")
                                .setMessage("Sorry！系统错误，反馈失败！")
                                .setNegativeButton("OK", null)
                                .show();
                        btn_feed_content.setEnabled(true);
                        break;
                    case R.integer.PUSH_CONTENT_OK:
                        // msg.obj is the trimmed response body set by doFeedContent. A 2xx reply
                        // still counts as a failure unless its text contains "success".
                        String strResult = (String)msg.obj;
                        if (strResult.contains("success")) {
                            new AlertDialog.Builder(FeedBackActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage("亲，非常感谢您的宝贵意见！\r\n我们必将全力改进！")
                                    .setCancelable(false)
                                    .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                        else {
                            new AlertDialog.Builder(FeedBackActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage("Sorry！反馈失败，可能网络或者服务器故障！")
                                    .setNegativeButton("OK", null)
                                    .show();
                        }

                        // Runs for both outcomes of a 2xx reply. This is the only place, besides
                        // the FAIL case, where the button that doFeedContent disabled becomes
                        // usable again.
                        btn_feed_content.setEnabled(true);
                }
            }
        };

        init_UI();
    }

    private void init_UI()
    {
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        btn_feed_content = (Button)findViewById(R.id.btn_feed_content);
        et_feed_content = (EditText)findViewById(R.id.et_feed_content);
        et_feed_title = (EditText)findViewById(R.id.et_feed_title);

        ibtn_back.setOnClickListener(this);
        btn_feed_content.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ibtn_back:
                this.finish();
                break;
            // Validation shows its own dialog when it fails, so nothing more is done here in that
            // case.
            case R.id.btn_feed_content:
                if (canDoFeedContent())
                    doFeedContent();
                break;
        }
    }

    /**
     * Reads the user ID from the private preferences file named by config_file. If it is empty, a
     * new one is made with CacheInfoMgr.createUserId and committed under user_key, so every later
     * call returns the same value. commit writes synchronously, here on the main thread.
     */
    private String getCurrentUserID()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strUserID = preferences.getString(strUserKey, "");

        Log.i("PushHelp-getCurrentUserID-zlq-1-UserID=", strUserID);
        if (strUserID==null || strUserID.length()<=0){
            CacheInfoMgr.PopDebugInfo(this, "PushHelp-getCurrentUserID-zlq-1-UserID=", strUserID);
            strUserID = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(strUserKey, strUserID);
            editor.commit();
            Log.i("PushHelp-getCurrentUserID-zlq-2-UserID=", strUserID);
        }

        return strUserID;
    }

    private void doFeedContent() {
        // The text is read on the main thread before the worker starts. The final copies are
        // captured by the anonymous Thread, so edits made after the tap do not change what is
        // sent.
        final String strFeedTitle = et_feed_title.getText().toString();
        final String strFeedContent = et_feed_content.getText().toString();
        final String strUserName = getCurrentUserID();

        // Disabled before the request starts and enabled again only by msgHandler, so a second tap
        // cannot post the same feedback twice while one request is in flight.
        btn_feed_content.setEnabled(false);

        new Thread(){
            @Override
            public void run(){
                // A new client with 15-second connect and read timeouts is built for each
                // submission.
                String strLink = getResources().getString(R.string.savefeed_back_asp);
                //获取okhttpclient 对象
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS); //设置链接超时时间
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);    //设置读取数据超时时间
                OkHttpClient client = clientbuilder.build();

                // FormBody sends the three fields url-encoded as username, title and content.
                FormBody formBody = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("title", strFeedTitle)
                        .add("content", strFeedContent)
                        .build();

                //创建request对象
                Request request = new Request
                        .Builder()
                        .post(formBody)  // 增加POST请求参数
                        .url(strLink)
                        .build();
                //创建call对象
                Call call = client.newCall(request);
                try {
                    //使用call同步请求接口
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes the response. The trimmed text
                        // is what handleMessage searches for "success".
                        String result = response.body().string().trim();
                        Log.i("zlq-result",result);
                        Message msg = msgHandler.obtainMessage();
                        msg.what = R.integer.PUSH_CONTENT_OK;
                        msg.obj = result;
                        msgHandler.sendMessage(msg);
                    }
                    else{
                        // The body is not read on this path, so the response is closed here to
                        // release the connection.
                        response.close();
                        msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                }

            }
        }.start();
    }

    /**
     * The checks run in order, and each one is guarded by bCando, so at most one dialog is shown.
     * The title must have text left after trim, so "  " fails. The content is counted untrimmed
     * and may be at most 150 characters, so 151 characters, spaces included, fail. Empty content
     * passes.
     */
    private boolean canDoFeedContent() {
        boolean bCando = true;

        String strFeedTitle = et_feed_title.getText().toString().trim();
        if (bCando && strFeedTitle.length()<=0) {
            bCando = false;
            new AlertDialog.Builder(FeedBackActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("标题不可以是空哟！")
                    .setNegativeButton("知道了", null)
                    .show();
        }

        int length = et_feed_content.getText().toString().length();
        if (bCando && length>150) {
            bCando = false;
            new AlertDialog.Builder(FeedBackActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("你填写的内容超长了哟！")
                    .setNegativeButton("知道了", null)
                    .show();
        }

        return bCando;
    }
}
