/*
 * Manages the user's locally stored score. It shows the total, adds a fixed bonus for a
 * once-per-day sign-in, and imports answer points, meaning the answer-score total minus what was
 * already imported, into the main score. Every action reads and writes the same SharedPreferences
 * file, and onClick runs an action and then re-reads that file to refresh the labels. When the
 * activity is destroyed, the score is posted to a server on a background thread if a user ID is
 * stored and the score is positive.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserScoreActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView tv_userscore;
    private Button btn_new_day;
    private Button btn_score_back;
    private ImageButton ibtn_score_back;
    private TextView  tv_new_score;
    private Button btn_daoru_score;
    private boolean mb_isNewDay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userscore);
        init();
        // init must run first because both refresh methods write into the views it binds.
        refreshUserScoreState();
        initUserAnswerNewScore();
    }


    private void init(){
        tv_userscore = (TextView) findViewById(R.id.tv_userscore);
        tv_new_score = (TextView) findViewById(R.id.tv_new_score);
        btn_new_day = (Button) findViewById(R.id.btn_new_day);
        btn_daoru_score = (Button) findViewById(R.id.btn_daoru_score);
        btn_score_back = (Button) findViewById(R.id.btn_score_back);
        ibtn_score_back = (ImageButton) findViewById(R.id.ibtn_score_back);

        btn_new_day.setOnClickListener(this);
        btn_score_back.setOnClickListener(this);
        ibtn_score_back.setOnClickListener(this);
        btn_daoru_score.setOnClickListener(this);
    }


    private void initUserAnswerNewScore(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile,MODE_PRIVATE);
        String strAnswerScoreKey = getResources().getString(R.string.user_answer_score);
        int iAllAnswerScore = preferences.getInt(strAnswerScoreKey, 0);

        String strDaoruScoreKey = getResources().getString(R.string.user_daoru_score);
        int iDaoruScore = preferences.getInt(strDaoruScoreKey, 0);

        // The answer total is the key UserCenterActivity.saveNewAnswerScore writes, so the pending
        // amount is what arrived there but has not been imported; for example, 30 total and 20
        // imported shows 10.
        int iNewScoreForDaoru = iAllAnswerScore - iDaoruScore;
        tv_new_score.setText(""+iNewScoreForDaoru);
    }

    /*
    处理答题获得最新积分,并导入用户积分
    return: 有导入积分，返回true
     */
    private boolean procDaoruNewScore(){
        boolean bDaoruOK = false;
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile,MODE_PRIVATE);
        String strAnswerScoreKey = getResources().getString(R.string.user_answer_score);
        int iAllAnswerScore = preferences.getInt(strAnswerScoreKey, 0);
        String strDaoruScoreKey = getResources().getString(R.string.user_daoru_score);
        int iDaoruScore = preferences.getInt(strDaoruScoreKey, 0);
        int iNewScoreForDaoru = iAllAnswerScore - iDaoruScore;
        // A zero or negative difference leaves the preferences untouched and returns false, so the
        // caller skips its refresh.
        if(iNewScoreForDaoru>0){
            String strScoreKey = getResources().getString(R.string.user_score_key);
            int score = preferences.getInt(strScoreKey, 0) + iNewScoreForDaoru;
            tv_userscore.setText("（"+ score + "）");

            SharedPreferences.Editor editor=preferences.edit();
            editor.putInt(strScoreKey, score);
            // The imported total rises to the answer total (20 + 10 = 30 in the example above), so
            // an immediate second import finds nothing pending.
            editor.putInt(strDaoruScoreKey, iDaoruScore + iNewScoreForDaoru);
            // The score and the imported total are committed in one edit, so they change together.
            editor.commit();
            bDaoruOK = true;
        }
        return bDaoruOK;
    }


    private void refreshUserScoreState(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences=getSharedPreferences(strCfgFile,MODE_PRIVATE);
        String strScoreKey=getResources().getString(R.string.user_score_key);
        int score=preferences.getInt(strScoreKey,0);
        tv_userscore.setText("（"+String.valueOf(score)+"）");

        String strNewDayKey=getResources().getString(R.string.new_day_date);
        String strNewDayInfo=preferences.getString(strNewDayKey,"");
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sDateFormat.format(new Date());
        // The button is disabled for the rest of the day when the stored sign-in date contains
        // today's yyyy-MM-dd string. procNewDaySign itself never checks the date, so this disabled
        // button is what stops a second sign-in.
        if(strNewDayInfo != null && strNewDayInfo.contains(strDate)){
            btn_new_day.setText("今日已签到");
            btn_new_day.setEnabled(false);
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_score_back:
            case R.id.btn_score_back:{
                finish();
                break;
            }
            case R.id.btn_new_day:{
                procNewDaySign();
                // procNewDaySign may return early without saving; the refresh then shows the
                // unchanged state.
                refreshUserScoreState();
                break;
            }

            case R.id.btn_daoru_score:{
                if(procDaoruNewScore() == true){
                    // The pending label is recomputed only after a successful import, which leaves
                    // it at 0.
                    initUserAnswerNewScore();
                }
                break;
            }
        }
    }


    private void procNewDaySign(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile,MODE_PRIVATE);
        String strNetNameKey=getResources().getString(R.string.net_name);
        String strNetName = preferences.getString(strNetNameKey, null);
        // A missing or empty net name counts as unregistered: the user is offered the registration
        // screen and no score or date is saved.
        if(strNetName == null || strNetName.length()<=0){
            new AlertDialog.Builder(UserScoreActivity.this).setTitle("温馨提示").setMessage("需要用户注册后才可以签到！")
                    .setPositiveButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent_reguser = new Intent(UserScoreActivity.this, RegUserActivity.class);
                            startActivity(intent_reguser);
                        }
                    }).setNegativeButton("取消", null).show();
            return;
        }

        String strScoreKey = getResources().getString(R.string.user_score_key);
        // The bonus is added to the stored total, with a missing score counting as 0.
        int score = preferences.getInt(strScoreKey, 0) + CacheInfoMgr.NEW_DAY_SCORE;

        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sDateFormat.format(new Date());
        String strNewDayKey = getResources().getString(R.string.new_day_date);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strScoreKey, score);
        // Saving today's date is what makes refreshUserScoreState disable the button until the
        // date changes.
        editor.putString(strNewDayKey, strDate);
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uploads the score once per visit, after any sign-ins and imports done here have been
        // committed.
        upLoadUserScore();
    }


    private void upLoadUserScore(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile,MODE_PRIVATE);
        String strUserKey = getResources().getString(R.string.user_key);
        final String strUserID = preferences.getString(strUserKey,"");
        String strScoreKey=getResources().getString(R.string.user_score_key);
        int score = preferences.getInt(strScoreKey,0);
        // Nothing is sent without a stored user ID or with a score of 0 or less.
        if(score<=0 || strUserID.length()<=0){
            return;
        }
        final String strScore=""+score;
        // The blocking network call runs on its own thread, and the result is only logged, so the
        // screen never waits for it.
        new Thread(){
            @Override
            public void run() {
                String strLink = getResources().getString(R.string.save_userscore_asp);
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                // Each of the connect and read steps is limited to 15 seconds.
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                //注意这里需要设置POST
                FormBody formBody = new FormBody.Builder()
                        .add("username", strUserID)
                        .add("score", strScore)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strLink)
                        .build();
                Call call = client.newCall(request);
                try {
                    // execute blocks this thread until a response arrives or a timeout throws; an
                    // IOException is printed and the upload is dropped.
                    Response response = call.execute();//同步方法，返回Response
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        Log.i("app-result", result);
                    } else {
                        // An unsuccessful response is closed without being read.
                        response.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

        }.start();
    }
}
