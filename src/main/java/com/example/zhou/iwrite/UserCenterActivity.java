/*
 * Shows the user's score and unread-message badges by comparing values stored in SharedPreferences
 * against the counts held by the CacheInfoMgr singleton, and routes each button tap to another
 * screen. onCreate binds the views in init before initUserScore and initTalkMsgCount write into
 * them. It then registers a receiver that feeds download-progress broadcasts into the progress
 * bar, and onDestroy unregisters it. Opening the score or message screen saves the current cached
 * total as the "seen" baseline, so the matching "new" badge clears. onResume re-runs the score
 * check, so changes made on the score screen show on return.
 */
package com.example.zhou.iwrite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UserCenterActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageButton ibtn_usercenter_back;
    private Button btn_usercenter_back;
    private Button btn_my_message;
    private Button btn_my_answer;
    private Button btn_my_store;
    private Button btn_user_score;
    private Button btn_user_info;
    private Button btn_dn_newver;
    /**
     * Listens for DnLoadApkService.PROGRESS_ACTION broadcasts; it is created and registered in
     * onCreate and unregistered in onDestroy, which keeps the registration paired with this
     * activity's lifetime.
     */
    private BroadcastReceiver progressReiceiver;
    private ProgressBar dnLoad_progressBar;
    private TextView tv_message_count;
    private TextView tv_user_score;
    private TextView tv_answer_num;
    /**
     * Intent extra keys under which the help-list title and link are passed when opening
     * HelpListActivity.
     */
    private final static String TITLE = "TITLE";
    private final static String LINK = "LINK";
    /**
     * Set by initUserScore when the cached answer score is above the stored baseline; the score
     * button saves a new baseline only while this is true.
     */
    private boolean mb_HaveNewAnswerScore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenter);
        // init must run before the two calls below, because they write into text views that init
        // looks up.
        init();
        initUserScore();
        initTalkMsgCount();

        progressReiceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(null != dnLoad_progressBar){//防止报缺省异常
                    // A broadcast without the extra yields 0, which resets the bar to empty.
                    int progress = intent.getIntExtra(CacheInfoMgr.PROGRESS_KEY, 0);
                    dnLoad_progressBar.setProgress(progress);
                }
            }
        };

        IntentFilter filter =new IntentFilter();
        filter.addAction(DnLoadApkService.PROGRESS_ACTION);
        // Registered without further filtering, so every broadcast with this action updates the
        // bar while the activity exists.
        registerReceiver(progressReiceiver,filter);

    }


    /*
    比较服务器新版本与当前版本，如果有更新，弹出下载提示
     */
    private void GetNewVersion(){
        String strCfgFile = getResources().getString(R.string.config_file);
        String strNewSerVersionKey=getResources().getString(R.string.new_serv_version);
        SharedPreferences preferences=getSharedPreferences(strCfgFile,MODE_PRIVATE);
        String strCurVerName = CacheInfoMgr.getVerName(this);
        // The version name is parsed as a float and compared with the float saved under the
        // server-version key, e.g. stored 1.3 against current "1.2" shows the update dialog. A
        // missing key reads as 1.0f, so no update is offered unless the current version is below
        // 1.0.
        float fCurFullVer = Float.parseFloat(strCurVerName);
        float fNewFullVer = preferences.getFloat(strNewSerVersionKey,1.0f);
        if(fNewFullVer>fCurFullVer){
            AlertDialog dlg = new AlertDialog.Builder(UserCenterActivity.this).
                    setTitle(getResources().getString(R.string.app_name)).setMessage("有新版本发布啦，请尽快到应用市场下载吧！").setNegativeButton("知道啦", null).create();
            dlg.setCancelable(true);
            dlg.show();
        }else{
            new AlertDialog.Builder(UserCenterActivity.this).setTitle("温馨提示").setMessage("当前已经是最新版本！")
                    .setPositiveButton("OK", null).show();
        }
    }


    private void initUserScore(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strScoreKey=getResources().getString(R.string.user_score_key);
        // A missing key reads as 0, and a score of 0 or less shows an empty label instead of
        // "（0）".
        int score = preferences.getInt(strScoreKey,0);
        if(score>0){
            tv_user_score.setText("（"+score+"）");
        }else{
            tv_user_score.setText("");
        }

        mb_HaveNewAnswerScore = false;
        String strAnswerScoreKey = getResources().getString(R.string.user_answer_score);
        int iLocalAnswerScore = preferences.getInt(strAnswerScoreKey, 0);
        // The stored answer score is a baseline of points already seen. For example, stored 5 and
        // cached 12 replace the score label with "获赠积分：7", and the flag stays true until
        // saveNewAnswerScore moves the baseline to 12.
        if(iLocalAnswerScore<CacheInfoMgr.Instance().getAnswerScore()){
            mb_HaveNewAnswerScore = true;
            int iNewScore = CacheInfoMgr.Instance().getAnswerScore() - iLocalAnswerScore;
            tv_user_score.setText("获赠积分："+iNewScore);
        }
    }


    private void saveNewAnswerScore(){
        String strCfgFile = getResources().getString(R.string.config_file);
        String strAnswerScoreKey = getResources().getString(R.string.user_answer_score);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        // The baseline becomes the current cached total, so the next initUserScore finds no
        // difference; commit writes synchronously before the label is recomputed.
        editor.putInt(strAnswerScoreKey, CacheInfoMgr.Instance().getAnswerScore());
        editor.commit();
    }


    private void saveNewTalkMsgCount(){
        String strCfgFile = getResources().getString(R.string.config_file);
        String strTalkMsgKey = getResources().getString(R.string.talk_msg_count);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        // Same baseline scheme as the answer score: after this, initTalkMsgCount sees local equal
        // to cached and adds no badge.
        editor.putInt(strTalkMsgKey, CacheInfoMgr.Instance().getTalkMsgCount());
        editor.commit();
    }


    private void initTalkMsgCount(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strTalkMsgNumKey = getResources().getString(R.string.talk_msg_count);
        int iLocalTalkMsgNum = preferences.getInt(strTalkMsgNumKey, 0);
        // When the stored count is equal or higher, the label is left untouched rather than
        // cleared. For example, stored 3 and cached 8 give "新消息：5".
        if(iLocalTalkMsgNum < CacheInfoMgr.Instance().getTalkMsgCount()){
            int iNewCount = CacheInfoMgr.Instance().getTalkMsgCount()-iLocalTalkMsgNum;
            tv_message_count.setText("新消息：" + iNewCount);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored score so a sign-in or import done on the score screen is shown on
        // return; on the first start this runs right after onCreate's own call.
        initUserScore();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != progressReiceiver){
            unregisterReceiver(progressReiceiver);
        }
    }


    private void init(){
        dnLoad_progressBar = (ProgressBar) findViewById(R.id.dnLoad_progressBar);

        btn_my_message = (Button) findViewById(R.id.btn_my_message);
        btn_my_store = (Button) findViewById(R.id.btn_my_store);
        btn_user_score = (Button) findViewById(R.id.btn_user_score);
        btn_user_info = (Button) findViewById(R.id.btn_user_info);
        btn_dn_newver = (Button) findViewById(R.id.btn_dn_newver);
        btn_my_answer = (Button) findViewById(R.id.btn_my_answer);
        tv_message_count = (TextView) findViewById(R.id.tv_message_count);
        tv_user_score = (TextView) findViewById(R.id.tv_user_score);

        btn_my_message.setOnClickListener(this);
        btn_my_store.setOnClickListener(this);
        if(null != ibtn_usercenter_back){
            ibtn_usercenter_back.setOnClickListener(this);
        }
        if(null != btn_usercenter_back){
            btn_usercenter_back.setOnClickListener(this);
        }
        btn_user_score.setOnClickListener(this);
        btn_user_info.setOnClickListener(this);
        btn_dn_newver.setOnClickListener(this);
        btn_my_answer.setOnClickListener(this);

        // The touch listeners below give each button a pressed look: a light green tint on press
        // and transparent on release. Returning false leaves the event unconsumed, so the click
        // listener still fires.
        btn_my_store.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_my_store.setBackgroundColor(Color.rgb(230,249,231));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_my_store.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        btn_my_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btn_my_message.setBackgroundColor(Color.rgb(230,249,231));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_my_message.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        btn_user_score.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btn_user_score.setBackgroundColor(Color.rgb(230,249,231));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_user_score.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        btn_user_info.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btn_user_info.setBackgroundColor(Color.rgb(230,249,231));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_user_info.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        btn_dn_newver.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btn_dn_newver.setBackgroundColor(Color.rgb(230,249,231));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_dn_newver.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        btn_my_answer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btn_my_answer.setBackgroundColor(Color.rgb(230,249,231));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_my_answer.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; ids not listed fall through and do nothing.
        switch (v.getId()){
            case R.id.btn_my_answer:{

                Intent intent_answerhelp = new Intent(UserCenterActivity.this, HelpListActivity.class);
                intent_answerhelp.putExtra(TITLE, getResources().getString(R.string.answer_help_title));
                // Same target activity as the message button, told apart only by the TITLE and
                // LINK extras.
                intent_answerhelp.putExtra(LINK, CacheInfoMgr.HELPLIST_ANSWER);
                startActivity(intent_answerhelp);

                if(null != tv_answer_num){
                    tv_answer_num.setText("");
                }
                break;
            }
            case R.id.btn_user_info:{
                Intent intent_reg = new Intent(UserCenterActivity.this, RegUserActivity.class);
                startActivity(intent_reg);
                break;
            }

            case R.id.btn_user_score:{
                Intent intent_userscore = new Intent(UserCenterActivity.this, UserScoreActivity.class);
                startActivity(intent_userscore);
                // The baseline is saved only after a new answer score was detected. The follow-up
                // initUserScore then finds no difference and shows the stored total again.
                if(mb_HaveNewAnswerScore == true){
                    saveNewAnswerScore();
                    initUserScore();
                }
                break;
            }


            case R.id.btn_my_store:{
                Intent intent_storeimg = new Intent(UserCenterActivity.this, UserActivity.class);
                startActivity(intent_storeimg);
                break;
            }


            case R.id.btn_dn_newver:{
                    // Only reads locally stored values and shows a dialog either way; nothing is
                    // downloaded here.
                    GetNewVersion();
                break;
            }


            case R.id.btn_my_message:{
                Intent intent_help = new Intent(UserCenterActivity.this, HelpListActivity.class);
                intent_help.putExtra(TITLE, getResources().getString(R.string.self_help_title));
                intent_help.putExtra(LINK, CacheInfoMgr.HELPLIST_SELF);
                startActivity(intent_help);
                // The current message count is saved as seen and the badge cleared right after
                // launching the list, whether or not the user reads anything there.
                saveNewTalkMsgCount();
                tv_message_count.setText("");
                break;
            }


        }
    }
}
