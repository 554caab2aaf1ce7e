/*
 * Shows another user's profile and lets the signed-in user follow or unfollow them, open a chat
 * with them, and browse their asks or answers in an embedded WebView. The caller's Bundle, held in
 * mbdl_UserData, is the shared state: the views are filled from it first, and a fetched profile is
 * written back into it before it is handed on to the chat screen. If the Bundle has no username,
 * the profile is fetched over HTTP on a worker thread and handed back through mh_Handler on the UI
 * thread. Follow state lives in the local FansUser table, and each change is also sent to the
 * server; that reply is only logged. onCreate must call init_UI before load_Content, because
 * load_Content writes into the views and needs the WebView that init_UI creates.
 */
package com.example.zhou.iwrite;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as its own click listener; onClick dispatches by view id for the five buttons wired in
 * init_UI.
 */
public class TopUserInfoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Extra keys for the URL and title handed to the WEBVIEW intent in ProcInterActionWeb.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";
    /**
     * Message code for follow and unfollow replies; the handler only logs them, since the local
     * table and the label have already changed.
     */
    static final int MSG_FANS_OK =100;
    static final int MSG_GET_USERINFO_OK =133;//获取用户信息，返回的消息字段
    /**
     * Values of mi_contentType. They choose which list URL refreshHelpList loads and which tab
     * refreshTitleInfo highlights.
     */
    static final int TYPE_CT_ASK=1;
    static final int TYPE_CT_ANSWER =2;

    /**
     * Bundle from the intent, holding "userid" and, when the caller had them, cached profile
     * fields. showTopUserInfo overwrites its fields, so later reads and the chat screen see the
     * server's values.
     */
    private Bundle mbdl_UserData;
    private Button btn_top_talk;
    private Button btn_top_fans;
    private Button btn_top_ask;
    private Button btn_top_answer;
    private Button btn_top_return;
    private ProgressBar top_load_gress;
    private CircleImageView img_top_user;
    private TextView tv_top_userscore;
    private TextView tv_top_asknum;
    private TextView tv_top_answernum;
    private TextView tv_top_fans;
    private TextView tv_top_connum;
    private TextView tv_top_username;
    private TextView tv_top_grade;
    private Handler mh_Handler;
    private MyOpenHelper mSqlHelper;
    /**
     * Opened in onCreate and closed in onDestroy; it serves both the reads and the writes on the
     * FansUser table.
     */
    private SQLiteDatabase mStoreImgDB;//保存文字、图片的数据库
    private int mi_contentType;
    /**
     * Stays null when createHTMLView does not build a WebView; refreshHelpList and loadWebData
     * check for that before loading.
     */
    private WebView wv_showInfo;//显示用户求助等信息;
    private FrameLayout webViewContainer;
    private ViewGroup bannerContainer;
    /**
     * Created only when the ad type allows a banner, which is why onDestroy checks it for null.
     */
    private BannerView bv;
    private InterstitialAD iad;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topuser_info);

        // The caller passes the whole profile Bundle under the extra key "userid", and the user's
        // id sits inside that Bundle again under "userid".
        mbdl_UserData = getIntent().getBundleExtra("userid");
        mSqlHelper = new MyOpenHelper(TopUserInfoActivity.this);
        mStoreImgDB = mSqlHelper.getReadableDatabase();

        // Created on the main thread, so handleMessage runs there, and results posted by
        // DownLoad_Link_String's worker thread can safely touch views.
        mh_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FANS_OK:
                        Log.i("dev-Fans","处理成功！");
                        break;

                    // A null or empty body is ignored, so the values already shown from the Bundle
                    // stay on screen; so is a reply that arrives after the user left.
                    case MSG_GET_USERINFO_OK: {
                            String strUserInfo = (String) msg.obj;
                            if (strUserInfo != null && strUserInfo.length() > 0 && !isFinishing()) {
                                showTopUserInfo(strUserInfo);
                            }
                        }
                        break;
                }
            }
        };

        // Order matters: init_UI finds the views and creates the WebView; load_Content fills them
        // and may start the profile fetch; refreshTitleInfo highlights the ask tab set by init_UI;
        // refreshFansInfo needs mStoreImgDB from above.
        init_UI();
        load_Content();
        refreshTitleInfo();
        refreshFansInfo();

        CacheInfoMgr.Instance().addReadTimes();
        // Must be found before showAdvertisement, because initBanner adds the banner to this
        // container.
        bannerContainer = (ViewGroup) this.findViewById(R.id.top_banner_container);
        showAdvertisement();
    }

    /**
     * Reads eight fields from the reply with CacheInfoMgr.getValueByKey, shows seven of them and
     * stores all eight back into mbdl_UserData. The write-back matters: addFansLocal saves counts
     * from the Bundle, refreshHelpList sends its username, and doTalkWork forwards it.
     */
    private void showTopUserInfo(String strUserInfo) {

        String strUserScore, strUserAskNum, strUserAnswerNum, strUserFansNum, strUserConNum, strUserName, strUserGrade, strUserImg;

        strUserScore = CacheInfoMgr.getValueByKey( strUserInfo, "score");
        strUserAskNum = CacheInfoMgr.getValueByKey( strUserInfo, "asknum");
        strUserAnswerNum = CacheInfoMgr.getValueByKey( strUserInfo, "answernum");

        strUserFansNum = CacheInfoMgr.getValueByKey( strUserInfo, "fansnum");
        strUserConNum = CacheInfoMgr.getValueByKey( strUserInfo, "connum");

        strUserName = CacheInfoMgr.getValueByKey( strUserInfo, "username");
        strUserGrade = CacheInfoMgr.getValueByKey( strUserInfo, "grade");
        strUserImg = CacheInfoMgr.getValueByKey( strUserInfo, "imgurl");

        tv_top_userscore.setText(strUserScore);
        tv_top_asknum.setText(strUserAskNum);
        tv_top_answernum.setText(strUserAnswerNum);
        tv_top_fans.setText(strUserFansNum);
        tv_top_connum.setText(strUserConNum);
        tv_top_username.setText(strUserName);
        tv_top_grade.setText(strUserGrade);

        mbdl_UserData.putString("score",strUserScore);
        mbdl_UserData.putString("asknum",strUserAskNum);
        mbdl_UserData.putString("answernum",strUserAnswerNum);
        mbdl_UserData.putString("fansnum",strUserFansNum);
        mbdl_UserData.putString("connum",strUserConNum);
        mbdl_UserData.putString("username",strUserName);
        mbdl_UserData.putString("grade",strUserGrade);
        mbdl_UserData.putString("imgurl",strUserImg);

        // The avatar URL is built from the stored imgurl. Glide shows the default avatar drawable
        // while loading and if the load fails.
        String strUserImgURL = CacheInfoMgr.getUserImgWholeURL(getResources(),mbdl_UserData.getString("imgurl",""));
        Glide.with(this).load(strUserImgURL).asBitmap().fitCenter().placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x).into(img_top_user);

    }

    /**
     * The database is closed and the banner destroyed before super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        if (mStoreImgDB != null) {
            mStoreImgDB.close();
        }
        if (bv != null) {
            bv.destroy();
        }
        super.onDestroy();
    }

    private void showAdvertisement(){

        // A banner appears only when getAdverseType returns 2 or more; for lower values bv stays
        // null. initBanner must run before loadAD, because it creates bv.
        if(CacheInfoMgr.Instance().getAdverseType()>=2){
            initBanner();
            bv.loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }
    }

    private void initBanner() {
        String strAppId=getResources().getString(R.string.app_ad_id);//腾讯分配的appid;
        String strBannerAdId=getResources().getString(R.string.banner_ad_id);//广告位id;

        bv = new BannerView(this, ADSize.BANNER, strAppId, strBannerAdId);
        bv.setRefresh(30);
        // Both callbacks only log, so a missing ad leaves the container empty without other
        // effect.
        bv.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(AdError error) {
                Log.i(
                        "AD_DEMO",
                        String.format("Banner onNoAD，eCode = %d, eMsg = %s",
                                error.getErrorCode(), error.getErrorMsg()));
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });

        // The banner view is added at once; its content arrives later, after loadAD.
        bannerContainer.addView(bv);

    }

    private void load_Content(){
        // Bundle values are shown first, with "0" for missing counts and "" for name and grade, so
        // the screen is filled before any network reply.
        tv_top_userscore.setText(mbdl_UserData.getString("score","0"));
        tv_top_asknum.setText(mbdl_UserData.getString("asknum","0"));
        tv_top_answernum.setText(mbdl_UserData.getString("answernum","0"));
        tv_top_fans.setText(mbdl_UserData.getString("fansnum","0"));
        tv_top_connum.setText(mbdl_UserData.getString("connum","0"));
        tv_top_username.setText(mbdl_UserData.getString("username",""));
        tv_top_grade.setText(mbdl_UserData.getString("grade",""));
        String strUserImgURL = CacheInfoMgr.getUserImgWholeURL(getResources(),mbdl_UserData.getString("imgurl",""));

        Glide.with(this).load(strUserImgURL).asBitmap().fitCenter().placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x).into(img_top_user);

        // An empty username means the caller passed little more than an id, so the profile is
        // fetched. The trimmed id is appended straight onto the configured URL text; for id "42"
        // the request is that text followed by "42".
        if(mbdl_UserData.getString("username","").length()<=0){
            String strLoadInfoURL = getResources().getString(R.string.get_top_userinfo_asp);
            String strUid = mbdl_UserData.getString("userid").trim();
            // A blank id skips the request, and the Bundle values stay on screen.
            if(strUid.length()>0) {
                strLoadInfoURL = strLoadInfoURL+strUid;
                DownLoad_Link_String(strLoadInfoURL,MSG_GET_USERINFO_OK);
            }
        }

        // Runs whether or not a fetch started, so the list URL is built from the Bundle as it is
        // at this moment, before any fetched profile arrives.
        loadWebData();
    }

    private void loadWebData() {

        if(wv_showInfo!=null) {
            refreshHelpList();
        }
    }

    /**
     * The user counts as followed when FansUser has at least one row whose userid matches through
     * LIKE. The button label then stores that state, and doFansWork reads the label back to choose
     * between following and unfollowing.
     */
    private void refreshFansInfo(){
        boolean bIsFans = false;

        String strSQLWhere = "userid like ? ";

        // Without a database the label falls back to the not-followed text.
        if(mStoreImgDB!=null) {
            Cursor cursor = mStoreImgDB.query("FansUser", null,strSQLWhere, new String[]{mbdl_UserData.getString("userid")},null,null,null);

            if (cursor != null) {
                int iRet = cursor.getCount();
                if(iRet>0){
                    bIsFans=true;
                }
                cursor.close();
            }
        }

        if(bIsFans){
            btn_top_fans.setText(getResources().getString(R.string.user_confans));
        }else {
            btn_top_fans.setText(getResources().getString(R.string.user_fans));
        }
    }

    /**
     * Stores the id and three counts from the Bundle; counts never fetched are stored as null.
     * Re-reading the table afterwards makes the label match what was actually saved.
     */
    private void addFansLocal(){
        if(mStoreImgDB!=null){
            ContentValues values = new ContentValues();
            values.put("userid",mbdl_UserData.getString("userid"));
            values.put("score",mbdl_UserData.getString("score"));
            values.put("asknum",mbdl_UserData.getString("asknum"));
            values.put("answernum",mbdl_UserData.getString("answernum"));

            mStoreImgDB.insert("FansUser", null, values);
            refreshFansInfo();
        }
    }

    private void delFansLocal(){
        String strSQLWhere = "userid like ? ";

        // Removes every row whose userid matches, then re-reads the table so the label shows the
        // not-followed text.
        mStoreImgDB.delete("FansUser", strSQLWhere, new String[]{mbdl_UserData.getString("userid")});
        refreshFansInfo();
    }

    private void init_UI(){
        // Each time the screen is built, the list starts on the ask tab.
        mi_contentType=TYPE_CT_ASK;
        top_load_gress = findViewById(R.id.top_load_gress);
        btn_top_talk= findViewById(R.id.btn_top_talk);
        btn_top_fans= findViewById(R.id.btn_top_fans);
        btn_top_ask= findViewById(R.id.btn_top_ask);
        btn_top_answer= findViewById(R.id.btn_top_answer);
        btn_top_return= findViewById(R.id.btn_top_return);

        img_top_user = findViewById(R.id.img_top_user);
        tv_top_userscore= findViewById(R.id.tv_top_userscore);
        tv_top_asknum= findViewById(R.id.tv_top_asknum);
        tv_top_answernum= findViewById(R.id.tv_top_answernum);
        tv_top_fans= findViewById(R.id.tv_top_fans);
        tv_top_connum= findViewById(R.id.tv_top_connum);
        tv_top_username= findViewById(R.id.tv_top_username);
        tv_top_grade= findViewById(R.id.tv_top_grade);

        webViewContainer= findViewById(R.id.top_web_container);

        btn_top_talk.setOnClickListener(this);
        btn_top_fans.setOnClickListener(this);
        btn_top_ask.setOnClickListener(this);
        btn_top_answer.setOnClickListener(this);
        btn_top_return.setOnClickListener(this);

        // The touch listeners turn a button's text red while pressed and black on release.
        // Returning false passes the event on, so onClick still fires.
        btn_top_talk.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                btn_top_talk.setTextColor(Color.RED);
                break;
                case MotionEvent.ACTION_UP:

                btn_top_talk.setTextColor(Color.BLACK);
                break;
                }

                return false;

            }

        });

        btn_top_fans.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        btn_top_fans.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:

                        btn_top_fans.setTextColor(Color.BLACK);
                        break;
                }

                return false;

            }

        });

        btn_top_ask.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        btn_top_ask.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:

                        btn_top_ask.setTextColor(Color.BLACK);
                        break;
                }

                return false;

            }

        });

        btn_top_answer.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        btn_top_answer.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:

                        btn_top_answer.setTextColor(Color.BLACK);
                        break;
                }

                return false;

            }

        });

        // Runs last, after webViewContainer has been found, because createHTMLView adds the
        // WebView to it or hides it.
        createHTMLView();//创建网页显示控件;
    }

    /**
     * The active tab gets an orange background (255,165,0) and the other gets the normal drawable.
     * Any other value of mi_contentType leaves both as they are.
     */
    private void refreshTitleInfo() {
        switch (mi_contentType)
        {
            case TYPE_CT_ASK:
                btn_top_ask.setBackgroundColor(Color.rgb(255,165,0));
                btn_top_answer.setBackgroundResource(R.drawable.searchtagstyle);
                break;
            case TYPE_CT_ANSWER:
                btn_top_answer.setBackgroundColor(Color.rgb(255,165,0));
                btn_top_ask.setBackgroundResource(R.drawable.searchtagstyle);
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_top_return://返回
                finish();
                break;

            case R.id.btn_top_talk://聊聊：
                   // Chat and follow both need a registered user; canDoTalkandFans shows its own
                   // dialog when there is none.
                   if(canDoTalkandFans()) {
                       doTalkWork();
                   }
                break;
            case R.id.btn_top_fans://关注、取消关注：
                if(canDoTalkandFans()) {
                    doFansWork();
                }
                break;
            case R.id.btn_top_ask:
                // Switching tabs repaints the highlight and reloads the list for the new type.
                mi_contentType=TYPE_CT_ASK;
                refreshTitleInfo();
                refreshHelpList();
                break;
            case R.id.btn_top_answer:
                mi_contentType=TYPE_CT_ANSWER;
                refreshTitleInfo();
                refreshHelpList();
                break;
        }
    }

    /**
     * Registration is judged by a non-empty net name in the config SharedPreferences. When it is
     * missing, the method shows a dialog and returns false at once, without waiting for the user's
     * choice. "去注册" opens RegUserActivity, and "取消" only closes the dialog.
     */
    private boolean canDoTalkandFans(){
        boolean bCanDo=true;

        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);

        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetName = preferences.getString(strNetNameKey, null);
        if (strNetName == null || strNetName.length() <= 0) {
            //没有注册,
            bCanDo = false;
            new AlertDialog.Builder(TopUserInfoActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以关注和聊聊哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(TopUserInfoActivity.this, RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }
        return bCanDo;

    }

    private void doFansWork(){
        // The decision comes from the button's current text. If it equals the user_fans string,
        // this call follows; any other text unfollows.
        String strText = btn_top_fans.getText().toString().trim();
        String strURL;
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);

        String strUserKey = getResources().getString(R.string.user_key);
        String strFansUserID = preferences.getString(strUserKey, "");
        String strConFansID = mbdl_UserData.getString("userid", "");

        // This check uses the user_key id, a different preference from the net name that
        // canDoTalkandFans checks. Without both ids, nothing changes.
        if (strFansUserID.length() <= 0 || strConFansID.length() <= 0)//判断用户是否注册。
        {
            return;
        }

        if (strText.equals(getResources().getString(R.string.user_fans))) {//如果没关注，点击就进行保存关注；
            // The label is flipped first for quick feedback; refreshFansInfo, called at the end of
            // addFansLocal or delFansLocal, then sets it again from the table.
            btn_top_fans.setText(getResources().getString(R.string.user_confans));
            strURL = getResources().getString(R.string.save_user_fans);
            addFansLocal();//往本机更新关注信息；
        } else {
            btn_top_fans.setText(getResources().getString(R.string.user_fans));
            strURL = getResources().getString(R.string.del_user_fans);
            delFansLocal();//从本机删除关注信息
        }

        // For local id 7 and viewed id 42 the request is the configured URL plus
        // "?fansuser=7&conuser=42". The ids are not URL-encoded.
        StringBuilder sb = new StringBuilder(strURL);
        sb.append("?fansuser=").append(strFansUserID).append("&conuser=").append(strConFansID);

        DownLoad_Link_String(sb.toString(), MSG_FANS_OK);
    }


    /**
     * If not yet followed, a dialog asks first. "关注" runs doFansWork and then opens the chat, and
     * "不关注" opens the chat directly. An already-followed user goes straight to the chat.
     */
    private void doTalkWork() {
        String strText = btn_top_fans.getText().toString().trim();
        if (strText.equals(getResources().getString(R.string.user_fans))) {//判断是否关注；如果关注就直接转入私聊，没有关注就弹出对话框；
            new AlertDialog.Builder(TopUserInfoActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("亲，关注TA会知道你哟！，是否关注？")
                    .setPositiveButton("关注", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doFansWork();
                            Intent intent = new Intent(TopUserInfoActivity.this, TalkCenterActivity.class);
                            // The Bundle is forwarded under the same "userid" key this screen
                            // received it by, including any fields fetched since.
                            intent.putExtra("userid", mbdl_UserData);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("不关注", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(TopUserInfoActivity.this, TalkCenterActivity.class);
                            intent.putExtra("userid", mbdl_UserData);
                            startActivity(intent);
                        }
                    })
                    .show();
        } else {
            Intent intent = new Intent(this, TalkCenterActivity.class);
            intent.putExtra("userid", mbdl_UserData);
            startActivity(intent);
        }
    }


    /**
     * Returns "" when no id is stored; in that case CacheInfoMgr.PopDebugInfo is called first,
     * with the empty id.
     */
    private String getLocalUserId(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);

        String strUserKey = getResources().getString(R.string.user_key);
        String strUid = preferences.getString(strUserKey, "");
        if(strUid==null||strUid.length()<=0){
            CacheInfoMgr.PopDebugInfo(this,"TopUserInfo-getLocalUserId-dev-UserID=", strUid);
        }
        return strUid;

    }

    private String getLocalNetName(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);

        String strNetNameKey = getResources().getString(R.string.net_name);
        return preferences.getString(strNetNameKey,"");
    }
    private void refreshHelpList(){
        if(wv_showInfo==null){
            return;
        }

        // help_list_asp is used only if mi_contentType is neither known type. The ask tab uses
        // search_help_asp, and the answer tab uses search_answer_list_asp.
        String strURL = getResources().getString(R.string.help_list_asp);
        switch (mi_contentType) {
            case TYPE_CT_ASK://求助
                strURL=getResources().getString(R.string.search_help_asp);
                break;
            case TYPE_CT_ANSWER://解决
                strURL=getResources().getString(R.string.search_answer_list_asp);
                break;
            default:
                break;
        }

        // The viewed user's name and the local net name are URL-encoded, e.g. "张三" becomes
        // "%E5%BC%A0%E4%B8%89". The ids go in as they are, and the page is always 1.
        String strUTFNetName = null;
        String strUTFLocalNetName = null;
        String strUserName=mbdl_UserData.getString("userid");
        String strNetName = mbdl_UserData.getString("username", "");

        try {
            strUTFNetName = URLEncoder.encode(strNetName,"UTF-8");
            strUTFLocalNetName = URLEncoder.encode(getLocalNetName(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If encoding fails, nothing is loaded and the WebView keeps its current page.
            return;
        }

        StringBuilder sb = new StringBuilder(strURL);
        sb.append("?username=").append(strUserName)
                .append("&netname=").append( strUTFNetName)
                .append("&page=").append(1)
                .append("&searchname=").append(getLocalUserId())
                .append("&searchnetname=").append(strUTFLocalNetName);
        strURL = sb.toString();
        wv_showInfo.loadUrl(strURL);
    }

    /**
     * Each call builds its own thread and OkHttpClient, with 15-second connect and read timeouts,
     * and issues a blocking GET. Only a successful response produces a message, carrying the
     * trimmed body under the given what. Failed status codes and IOExceptions produce no message,
     * so callers must not wait for one.
     */
    private void DownLoad_Link_String(String strUrl,final int what) {

        new Thread() {
            public void run() {
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15,TimeUnit.SECONDS);


                OkHttpClient client = clientbuilder.build();

                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // obtainMessage sets mh_Handler as the target, so sendMessage delivers the
                        // result on the UI thread.
                        Message msg = mh_Handler.obtainMessage();
                        msg.what = what;
                        // ResponseBody.string() reads the whole body and closes it. Only the
                        // failure branch needs the explicit close.
                        String result = response.body().string().trim();

                        msg.obj = result;
                        mh_Handler.sendMessage(msg);

                    } else {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    private String getTitleInfo(){

        // The same fixed title is used for every page opened from the list.
        return getResources().getString(R.string.ex_help_title);
    }


    /**
     * Returns true when the URL contains the trimmed help_answer_asp string; a null URL returns
     * false.
     */
    private boolean NeedInterActionWeb( String url){
        boolean isNeed = false;
        if(url!=null) {
            if (url.contains(getResources().getString(R.string.help_answer_asp).trim())) {
                isNeed = true;
            }
        }
        return isNeed;
    }


    private void ProcInterActionWeb( WebView view,String url){

        // Opens whichever activity handles this action string, passing the URL under LINK and the
        // title under TITLE.
        Intent intent = new Intent("com.example.zhou.iwrite.WEBVIEW");
        intent.putExtra(LINK,url);
        intent.putExtra(TITLE,getTitleInfo());
        startActivity(intent);
    }

    private void createHTMLView(){
        // The WebView is created in code only when CanWebViewHook returns true. Otherwise the
        // container is hidden and wv_showInfo stays null, so the list loads do nothing.
        if (CanWebViewHook()){
        wv_showInfo= new WebView(this);

        webViewContainer.addView(wv_showInfo);
        // addView to the FrameLayout supplies layout params; they are then set to MATCH_PARENT in
        // both directions so the page fills the container.
        ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wv_showInfo.setLayoutParams(params);

        initWebViewSettings();}

        else{
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when hookWebView returns without throwing.
     */
    private boolean CanWebViewHook(){
        boolean isHooked = false;

        try{
            hookWebView();
            isHooked=true;

        }catch (Exception e){
            e.printStackTrace();
            isHooked = false;
        }

        return isHooked;
    }

    /**
     * Uses reflection on WebViewFactory's private static sProviderInstance. When it is already
     * set, nothing is done. Above API 22 the provider class comes from getProviderClass, on API 22
     * from getFactoryClass, and below that nothing is done. The provider is built with a
     * WebViewDelegate made through its private no-arg constructor. Any Throwable is printed and
     * swallowed.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }
            Method getProviderClassMethod;
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // For a static field, Field.set ignores its first argument, so this stores the
                // instance into the static sProviderInstance.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private void initWebViewSettings() {
        // WebSettings子设置
        WebSettings webSettings = wv_showInfo.getSettings();
        // Wide viewport together with overview mode scales the page to the screen width.
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        // Caching is turned off, so each tab switch fetches the list fresh from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // MIXED_CONTENT_COMPATIBILITY_MODE exists only from API 21, so it is set only there.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        }
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view,  String url)
            {
                // Answer-page links open in the separate web screen and return true so this
                // WebView does not navigate. All other links return false, so the WebView loads
                // them itself.
                boolean isHandled = false;
                if(NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view,url);
                    isHandled = true;
                }

                return isHandled;
            }

            // This overload is called only on API 23 and above. Only main-frame failures replace
            // the page with the fixed error HTML; a failed image or script leaves the page as it
            // is.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                final String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                if (request.isForMainFrame())
                    view.loadData(strErrHtml, "text/html", "UTF-8");
            }

            @Override
            public void onReceivedSslError(WebView view,  SslErrorHandler handler,  SslError error) {
                // Any certificate error cancels that load.
                handler.cancel();
            }
        });

        wv_showInfo.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The progress bar shows the current value below 100 and is hidden once loading
                // reaches 100.
                if (newProgress >= 100) {
                    top_load_gress.setVisibility(View.GONE);
                } else {
                    top_load_gress.setVisibility(View.VISIBLE);
                    top_load_gress.setProgress(newProgress);
                }
            }
        });
    }
}
