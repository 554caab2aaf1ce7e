/*
 * Posts a help request (title, content and a score reward) to a server and deducts the reward from
 * the score stored in the app's shared preferences. A click on the post button runs validation
 * first, then doPushContent copies the form and the stored identity into final locals, disables
 * the button and posts a form on a worker thread. The worker's outcome comes back as a Message to
 * msgHandler on the main thread, which shows the result, deducts the score on success, and returns
 * a result to the caller before finishing. The same preferences file holds the score, user id,
 * nickname and grade, and all of these methods read from it.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PushHelpActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton ibtn_push_back;
    private Button btn_push_content;
    private EditText et_help_content;
    private EditText et_help_title;
    private EditText et_help_score;
    /**
     * Created in onCreate with no Looper argument, so it runs on the main thread; the upload
     * thread hands its outcome to it because only the main thread may show dialogs or touch the
     * button.
     */
    private Handler msgHandler;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_help);
        //发布结果处理
        msgHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {

                // PUSH_CONTENT_FAIL means a non-2xx reply or an IOException. PUSH_CONTENT_OK means
                // an HTTP success; it carries the trimmed body in obj and the posted reward in
                // arg1.
                switch (msg.what){
                    case R.integer.PUSH_CONTENT_FAIL:
                        // A reply that arrives after the user left has no window for a dialog.
                        if (isFinishing())
                            break;
                        new AlertDialog.Builder(PushHelpActivity.this)
                                .setTitle("温馨提示")
                                .setMessage("Sorry！发布内容失败！")
                                .setNegativeButton("OK",null)
                                .show();

                        // doPushContent disabled the button before the request, so re-enabling it
                        // here lets the user try again.
                        btn_push_content.setEnabled(true);
                        break;
                    case R.integer.PUSH_CONTENT_OK:
                        String strResult = (String)msg.obj;
                        // A 2xx status alone is not treated as success; the body text must also
                        // contain "success", otherwise the failure dialog is shown.
                        if(strResult.contains("success")) {
                            //扣分: msg.arg1 carries the score that was posted
                            LoseUserScore(msg.arg1);
                            // The deduction above runs before this check, so the score is still
                            // charged if the activity is closing when the reply arrives.
                            if (isFinishing())
                                break;
                            new AlertDialog.Builder(PushHelpActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage("您已成功发布了相关内容！")
                                    .setCancelable(false)
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //发布成功
                                            Intent intent =getIntent();
                                            if(intent != null) {
                                                // The launching intent is returned as data with the
                                                // HELP_PUSH_CODE result code so the caller can tell
                                                // a post was made; if there is no intent, no result
                                                // is set.
                                                PushHelpActivity.this.setResult(
                                                        getResources().getInteger(R.integer.HELP_PUSH_CODE), intent);
                                            }
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                        else if (!isFinishing()) {
                            new AlertDialog.Builder(PushHelpActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage("Sorry！发布内容失败！")
                                    .setNegativeButton("OK",null)
                                    .show();
                        }

                        // Runs for both OK outcomes; on success the dialog cannot be cancelled, so
                        // the activity still closes only through its OK button.
                        btn_push_content.setEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        };

        //控件初始化
        init();
    }
    //悬赏发布成功，扣除相应的积分
    private void LoseUserScore(int ihelpScore){
        // Reads the stored score (0 if absent) and subtracts the reward, so a stored 30 and a
        // reward 10 become 20. commit writes synchronously on the main thread, and the toast
        // appears only when the reward is above zero.
        Resources res= getResources();
        String strCfgFile = res.getString(R.string.config_file);
        final SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strScoreKey = res.getString(R.string.user_score_key);
        int score =preferences.getInt(strScoreKey,0);
        score -= ihelpScore;        //积分减去悬赏的积分
        // 更新积分
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strScoreKey,score);
        editor.commit();
        //Toast
        if(ihelpScore>0){
            String strTip="  悬赏消耗 "+ihelpScore+" 个积分  ";
            ToastUtil toastUtil=new ToastUtil();
            toastUtil.Short(PushHelpActivity.this, strTip)
                    .setToastBackground(Color.WHITE,R.drawable.toast_radius)
                    .show();
        }


    }
    //组件初始化
    private void init() {
        ibtn_push_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_push_content = (Button) findViewById(R.id.btn_push_content);
        et_help_content = (EditText) findViewById(R.id.et_help_content);
        et_help_title=(EditText) findViewById(R.id.et_help_title);
        et_help_score=(EditText) findViewById(R.id.et_help_score);
        // Shows a numeric keyboard, but the text is still parsed defensively in canDoPushContent.
        et_help_score.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        ibtn_push_back.setOnClickListener(this);
        btn_push_content.setOnClickListener(this);

    }
    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_push_content:
                if(canDoPushContent()) {
                    doPushContent();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the reward, then the title, then the content length. Each later check is skipped once
     * bCando is false, so at most one dialog appears per click.
     */
    private boolean canDoPushContent(){
        boolean bCando = true;


        // The empty field is set to "0" in the widget itself, so doPushContent later reads the
        // same value that was checked here.
        if(et_help_score.getText() == null || et_help_score.getText().toString().trim().length() <= 0){
            et_help_score.setText("0");
        }

        //积分范围检查: a number too long for an int is more than any score
        int ihelpScore;
        try {
            ihelpScore = Integer.parseInt(et_help_score.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Text that does not parse, such as "99999999999", which overflows int, becomes
            // Integer.MAX_VALUE, which is always greater than the stored score, so the post is
            // refused.
            ihelpScore = Integer.MAX_VALUE;
        }
        Resources res= getResources();
        String strCfgFile = res.getString(R.string.config_file);
        final SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strScoreKey = res.getString(R.string.user_score_key);
        // A missing score counts as 0. The comparison below is strict, so a reward of 0 still
        // passes for a user with no score.
        int score =preferences.getInt(strScoreKey,0);

        //判断悬赏的积分是否大于用户当前包含的积分
        if(ihelpScore > score){         //当前积分不足
            bCando = false;

            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("当前积分不足以悬赏求助了！")
                    .setPositiveButton("查看积分", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {   //确定按钮响应事件
                            //启动积分界面
                            Intent intent = new Intent(PushHelpActivity.this, UserScoreActivity.class);
                            // Opens the score screen on top of this one; the form stays as it is
                            // underneath.
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("OK", null)
                    .show();
        }

        String strHelpTitle=et_help_title.getText().toString().trim();
        // The title was trimmed above, so a title of only spaces is refused.
        if(bCando &&strHelpTitle.length()<=0) {
            bCando = false;
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("不可以发布空的标题")
                     //设置对话框的按钮
                    .setNegativeButton("知道了", null)
                    .show();
        }
        // Content length is counted untrimmed. Content of 151 characters is refused, while empty
        // content is allowed.
        int len=et_help_content.getText().toString().length();
        if(bCando && len> 150){
            bCando = false;
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("你填写的内容超长了哟！")
                    //设置对话框的按钮
                    .setNegativeButton("知道了", null)
                    .show();
        }

        return bCando;
    }

    /**
     * The stored id is used as the "username" form field. When it is empty, a new one is created
     * and committed, so later calls return the same id.
     */
    private String getCurrentUserID(){      //获取用户ID，不存在时自动生成并保存
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strUserID = preferences.getString(strUserKey, "");	//获取用户ID字符串
        Log.i("PushHelp-getCurrentUserID-zlq-1-UserID=",strUserID);
        if(strUserID == null || strUserID.length()<=0){
            CacheInfoMgr.PopDebugInfo(PushHelpActivity.this,"PushHelp-getCurrentUserID-zlq-1-UserID=",strUserID);
            strUserID = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(strUserKey, strUserID);
            editor.commit();
            Log.i("PushHelp-getCurrentUserID-zlq-2-UserID=",strUserID);
        }

        return strUserID;
    }

    /**
     * All widget text and preference values are read here on the main thread into final locals,
     * because the worker thread below must not touch the views.
     */
    private void doPushContent(){
        final String strHelpTitle = et_help_title.getText().toString();
        final String strHelpContent = et_help_content.getText().toString();
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strUserName = getCurrentUserID();
        String strNetNameKey = getResources().getString(R.string.net_name);
        // A nickname that was never stored is sent as "匿名".
        String strNetName = preferences.getString(strNetNameKey, "匿名");		//显示在论坛内容中的昵称
        String strGradeKey = getResources().getString(R.string.user_grade);
        int gradeIndex = preferences.getInt(strGradeKey, 0);
        final String strGrade = getGradeText(gradeIndex);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The id is the current time to the second, so two posts made in the same second get the
        // same helpid.
        final String strHelpId = sDateFormat.format(new Date());		//取当前时间作为关键字
        // Keeps the score text non-empty, so the Integer.parseInt in the worker gets digits rather
        // than an empty string.
        if(et_help_score.getText().toString().trim().length()<=0){
            et_help_score.setText("0");
        }
        final String strHelpScore = et_help_score.getText().toString();

        // Stays disabled until msgHandler handles the reply, which blocks double submission while
        // the request is in flight.
        btn_push_content.setEnabled(false);
        Thread thread = new Thread(){
            @Override
            public void run() {
                String strLink = getResources().getString(R.string.savehelp_ask_asp);

                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                // A connect or read that takes longer than 15 seconds throws IOException, which is
                // reported as PUSH_CONTENT_FAIL.
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15,TimeUnit.SECONDS);		//读取超时设置
                OkHttpClient client=clientbuilder.build();

                FormBody formBody= new FormBody.Builder()
                        .add("username",strUserName)
                        .add("netname",strNetName)
                        .add("grade",strGrade)
                        .add("helpid",strHelpId)
                        .add("helptitle",strHelpTitle)
                        .add("helpcontent", strHelpContent)
                        .add("score", strHelpScore)
                        .build();

                Request request= new Request.Builder().post(formBody)
                        .url(strLink)
                        .build();

                Call call=client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it. The trimmed text is what
                        // the handler searches for "success".
                        String result = response.body().string().trim();
                        Log.i("zlq-result",result);
                        Message msg = msgHandler.obtainMessage();
                        msg.what = R.integer.PUSH_CONTENT_OK;
                        // The reward passed canDoPushContent, so it fits in an int. Sending it
                        // back lets the handler deduct exactly what was posted.
                        msg.arg1 = Integer.parseInt(strHelpScore.trim());
                        msg.obj = result;
                        msgHandler.sendMessage(msg);
                    } else {
                        // The unread response is closed here to release its connection before the
                        // failure is reported.
                        response.close();
                        msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(R.integer.PUSH_CONTENT_FAIL);
                }
            }
        };
        thread.start();
    }

    /**
     * Maps the stored grade index to its label in grade_items. An index out of range yields "", so
     * with three items index 5 sends an empty grade.
     */
    private String getGradeText(int gradeIndex) {
        String strGrade = "";
        String[] arrGrade = getResources().getStringArray(R.array.grade_items);
        if(gradeIndex >= 0 && gradeIndex < arrGrade.length)
        {
            strGrade = arrGrade[gradeIndex];
        }

        return strGrade;
    }



}
