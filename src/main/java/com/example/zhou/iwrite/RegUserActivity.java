/*
 * Registers a user profile, made of a net name and a grade. It loads saved values from a private
 * SharedPreferences file into the form, then posts them with a generated user ID to a server URL
 * on a worker thread. On a reply containing "success", it writes them back to preferences and, on
 * a first save, adds a new-user score. Worker results reach mh_MsgHander, which re-enables the
 * save button, shows the outcome in tv_result and hides the loading WebView. A QQ login through
 * the Tencent SDK can fill the name field: the result comes back through onActivityResult to
 * loginListener, which stores the token and requests the profile that mHandler copies into
 * et_net_name.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the save, back, QQ and photo views wired in init, and onClick
 * dispatches on the view ID.
 */
public class RegUserActivity extends AppCompatActivity implements View.OnClickListener{
    private EditText et_net_name;
    private Spinner spinner_user_grade;

    private CircleImageView iv_user_img;

    private Button btn_save_reguser;
    private ImageButton ibtn_reguser_back;
    private ImageButton ibtn_qq_login;

    private TextView tv_result;
    private WebView wv_showInfo;
    private FrameLayout webViewContainer;

    private Handler mh_MsgHander;
    /**
     * Set true when a non-empty net name is found in preferences or a save succeeds. While false,
     * a successful save grants the new-user score and the photo click shows a prompt instead of
     * opening the upload screen.
     */
    private boolean mb_isUserReg;
    /**
     * Takes focus in onResume, so the input fields lose focus each time the screen comes back.
     */
    private View focus;

    /**
     * In procQQLogin, decides between re-login and plain logout when a session is already valid.
     * Because it is static, its value is shared by every instance of this activity.
     */
    private static boolean isServerSideLogin = false;

    // Tencent类是SDK的主要实现类，开发者可通过Tencent类访问腾讯开放的OpenAPI。
    public static Tencent mTencent;
    /**
     * Receives the login result forwarded by Tencent.onActivityResultData. BaseUiListener drops
     * null or empty responses, so doComplete only sees a non-empty JSON object, from which it
     * stores the openid and token before asking for the profile.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            initOpenidAndToken(values);
            updateUserInfo();
        }
    };
    /**
     * Created on the main thread, so its messages run there. updateUserInfo sends what 0 with the
     * profile JSON, and only the nickname key is read and copied into the name field.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                JSONObject response = (JSONObject) msg.obj;
                if(response.has("nickname")){
                    try {
                        et_net_name.setText (response.getString("nickname"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else if(msg.what == 1){
                Bitmap bitmap = (Bitmap)msg.obj;
            }

        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userreg);

        // Receives the outcome of doRegUserInfo's worker thread on the main thread, where views
        // may be touched. Both cases re-enable the save button that doRegUserInfo disabled before
        // starting the request.
        mh_MsgHander=new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case R.integer.REG_USER_SUCCESS:
                        btn_save_reguser.setEnabled(true);

                        String strResult = (String)msg.obj;
                        // The reply is judged only by whether its trimmed body contains "success";
                        // any other text is shown after the failure prefix.
                        if(strResult.contains("success"))
                        {
                            String strResultToShow = "用户信息保存成功！";
                            StringBuilder stringBuilder = new StringBuilder();
                            // Runs before mb_isUserReg is set true below, so the score is granted
                            // only on the first successful save. calcUserScoreToConfig checks the
                            // same flag and writes nothing once it is true.
                            if(!mb_isUserReg) {
                                calcUserScoreToConfig(CacheInfoMgr.NEW_USER_SCORE);
                                stringBuilder.append("   赠送积分 ").append(CacheInfoMgr.NEW_USER_SCORE).append("    ");
                                ToastUtil toastUtil = new ToastUtil();
                                toastUtil.Short(getApplicationContext(), stringBuilder.toString())
                                        .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                                        .show();
                            }

                            if(tv_result != null)
                            {
                                tv_result.setText(strResultToShow);
                            }

                            // Preferences are written only after the server accepts, so a failed
                            // save keeps the previously stored name and grade.
                            saveRegUserInfo();
                            mb_isUserReg = true;
                        }
                        else
                        {
                            if(tv_result != null)
                            {
                                tv_result.setText("保存失败：" + strResult);
                            }
                        }

                        // Hides the loading page that doRegUserInfo made visible.
                        if(wv_showInfo != null)
                        {
                            wv_showInfo.setVisibility(View.INVISIBLE);
                            wv_showInfo.loadUrl("null");
                        }

                        break;

                    // Sent by the worker for a non-2xx status or an IOException, such as hitting
                    // the 15-second timeout.
                    case R.integer.REG_USER_FAIL:
                        btn_save_reguser.setEnabled(true);

                        if(tv_result != null)
                        {
                            tv_result.setText("保存失败：服务器没有响应");
                        }

                        if(wv_showInfo != null)
                        {
                            wv_showInfo.setVisibility(View.INVISIBLE);
                            wv_showInfo.loadUrl("null");
                        }
                        break;
                }
            }
        };

        // init must bind the views first, because initRegUserInfo and initUserPhoto write into
        // them.
        init();

        initRegUserInfo();
        initUserPhoto();

        String strQQLogAPPID = getResources().getString(R.string.app_qqlog_id);
        try
        {
            // If creation throws, mTencent is null and procQQLogin shows a dialog asking the user
            // to type the name instead. The field is static, so a newer instance of this activity
            // replaces it.
            mTencent = Tencent.createInstance(strQQLogAPPID,this);
        }catch (Exception e)
        {
            e.printStackTrace();

            mTencent = null;
        }
    }

    /**
     * A user counts as registered exactly when a non-empty name was stored before; a missing key
     * yields "" and leaves mb_isUserReg false.
     */
    private void initRegUserInfo()
    {
        mb_isUserReg = false;
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);

        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetName =  preferences.getString(strNetNameKey, "");
        et_net_name.setText(strNetName);

        String strGradeKey = getResources().getString(R.string.user_grade);
        int iGrade = preferences.getInt(strGradeKey, 0);
        // Grade is stored as a spinner position, not as its text, so reordering the spinner
        // entries changes what saved values mean. A missing key selects position 0.
        spinner_user_grade.setSelection(iGrade, true);

        if(strNetName.length() > 0)
            mb_isUserReg = true;
    }

    /**
     * Prefers a local photo file whose name comes from preferences, defaulting to "userphoto.jpg",
     * with its path resolved by CacheInfoMgr. When that file is absent, it loads the server image
     * URL, showing the default avatar while loading and on error. It is called again after the
     * upload screen returns.
     */
    private void initUserPhoto()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);

        String strFileNameKey = getResources().getString(R.string.user_photo_file);
        String strFileName =  preferences.getString(strFileNameKey, "userphoto.jpg");

        String strPhotoFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this, strFileName);
        Log.i("dev-usercenter", strPhotoFilePath);
        if(CacheInfoMgr.Instance().isFileExist(strPhotoFilePath))
        {
            Glide.with(this).load(strPhotoFilePath).asBitmap().fitCenter().into(iv_user_img);

        }
        else
        {
            String strUserImgServPath = CacheInfoMgr.Instance().getUserServImgPath();
            String strImgURL = CacheInfoMgr.getUserImgWholeURL(getResources(), strUserImgServPath);
            Glide.with(this).load(strImgURL).asBitmap().fitCenter().placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x).into(iv_user_img);
        }
    }

    /**
     * Reads the widgets when the reply arrives rather than reusing the values that were sent, so
     * edits made while the request was running are what get stored. commit writes synchronously
     * before returning.
     */
    private void saveRegUserInfo()
    {
        String strNetName = et_net_name.getText().toString();
        int iGrade = spinner_user_grade.getSelectedItemPosition();

        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        String strNetNameKey = getResources().getString(R.string.net_name);
        editor.putString(strNetNameKey, strNetName);

        String strGradeKey = getResources().getString(R.string.user_grade);
        editor.putInt(strGradeKey, iGrade);

        editor.commit();
    }

    /**
     * When mb_isUserReg is false, adds score to the stored total, saves it and returns the new
     * total: a stored 30 plus a score of 50 writes and returns 80. When true, nothing is written
     * and score itself is returned. The caller ignores the result.
     */
    private int calcUserScoreToConfig(int score)
    {
        int iUserScore = 0;

        Resources res = getResources();
        String strCfgFile = res.getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);

        String strScoreKey = res.getString(R.string.user_score_key);

        if(!mb_isUserReg)
        {
            iUserScore = preferences.getInt(strScoreKey, 0);
            iUserScore = score + iUserScore;
            Editor editor = preferences.edit();
            editor.putInt(strScoreKey, iUserScore);
            editor.commit();
        }
        else
        {
            iUserScore = score;
        }

        return iUserScore;
    }

    private void init()
    {
        iv_user_img = (CircleImageView) findViewById(R.id.iv_user_img);
        focus = findViewById(R.id.focus);
        tv_result = (TextView)findViewById(R.id.tv_result);

        webViewContainer = (FrameLayout)findViewById(R.id.web_loading_container);

        et_net_name = (EditText) findViewById(R.id.et_net_name);
        spinner_user_grade = (Spinner) findViewById(R.id.spinner_user_grade);

        btn_save_reguser = (Button) findViewById(R.id.btn_save_reguser);

        ibtn_reguser_back = (ImageButton) findViewById(R.id.ibtn_reguser_back);
        ibtn_qq_login = (ImageButton) findViewById(R.id.ibtn_qq_login);
        // Only swaps the QQ button image between pressed and released states on touch down and up.
        ibtn_qq_login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {

                    case MotionEvent.ACTION_DOWN:{
                        ibtn_qq_login.setImageResource(R.drawable.dd_login_other_qq_pre_2x);

                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                        ibtn_qq_login.setImageResource(R.drawable.dd_login_other_qq_nor_2x);
                        break;
                    }
                }
                // Returning false leaves the touch unconsumed, so normal click handling still runs
                // and onClick fires.
                return false;
            }
        });

        btn_save_reguser.setOnClickListener(this);
        ibtn_reguser_back.setOnClickListener(this);
        ibtn_qq_login.setOnClickListener(this);
        iv_user_img.setOnClickListener(this);

        // May leave wv_showInfo null, which is why every later use of it is null-checked.
        createHTMLView();

        if(wv_showInfo != null)
        {
            wv_showInfo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.ibtn_reguser_back:
            {
                finish();
            }
                break;
            case R.id.ibtn_qq_login:
            {
                procQQLogin();
            }
            break;

            case R.id.btn_save_reguser:
            {
                // CheckUserInfoOK shows its own dialog on failure, so a failed check simply does
                // nothing here.
                if(CheckUserInfoOK())
                {
                    doRegUserInfo();
                }
            }
            break;

            // The photo click also requires a non-empty name and a grade before either branch
            // runs.
            case R.id.iv_user_img:
                if(CheckUserInfoOK())
                {
                    // Photo upload needs a saved profile. INTENT_REQUEST_UPPHOTO is matched in
                    // onActivityResult to reload the photo.
                    if(!mb_isUserReg)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("温馨提示").setMessage("请先保存用户基本信息！").setNegativeButton("知道了", null).show();
                    }
                    else
                    {
                        Intent intent_photo = new Intent(this, UploadPhotoActivity.class);
                        startActivityForResult(intent_photo, CacheInfoMgr.INTENT_REQUEST_UPPHOTO);
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("QQ login", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);

        // Login results arrive here rather than directly in the listener. Only the login and
        // app-bar request codes are passed to the SDK, which then calls loginListener.
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN || requestCode == com.tencent.connect.common.Constants
                .REQUEST_APPBAR){

            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        else if(requestCode == CacheInfoMgr.INTENT_REQUEST_UPPHOTO)
        {
            // Reloads the photo whatever the result code, so a cancelled upload just shows the
            // current image again.
            initUserPhoto();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 开启OAuth2.0授权页面，登录完毕后腾讯服务器将返回用户的OpenID与AccessToken，进而可调用其它API
    private void procQQLogin() {
        if (mTencent == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示").setMessage("QQ启动失败，请直接输入姓名（昵称）")
                    .setPositiveButton("OK",null).show();

        } else {
            // 对Session是否有效进行判断
            if (!mTencent.isSessionValid()) {// 用户未登录，需要重新登录
                // The result returns through onActivityResult to loginListener, which fills the
                // name field.
                mTencent.login(this, "get_simple_userinfo", loginListener);
                isServerSideLogin = false;
                Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
            }else {
                // 已登录，退出
                if (isServerSideLogin) {
                    mTencent.logout(this);
                    mTencent.login(this, "get_simple_userinfo", loginListener);
                    isServerSideLogin = false;
                    Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
                }else{
                    // If logout invalidates the session, updateUserInfo then takes its else branch
                    // and clears the name field.
                    mTencent.logout(this);
                    updateUserInfo();
                }
            }
        }
    }

    /**
     * Requests the profile asynchronously. The listener posts the response to mHandler as what 0,
     * so the field is set on the main thread. Errors and cancels are ignored. Without a valid
     * session, it only clears the name field.
     */
    private void updateUserInfo() {
        if (mTencent != null && mTencent.isSessionValid()) {
            // 登录成功之后，获取用户信息
            IUiListener listener = new IUiListener() {
                @Override
                public void onError(UiError e) {

                }

                @Override
                public void onComplete(Object response) {
                    Message msg = new Message();
                    msg.obj = response;
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onCancel() {

                }
            };
            mInfo = new UserInfo(this, mTencent.getQQToken());
            mInfo.getUserInfo(listener);

        } else {
            et_net_name.setText("");
        }
    }
    private UserInfo mInfo;

    /**
     * Treats a null response or an empty JSON object as failure and only logs it; otherwise it
     * forwards the response to doComplete, which does nothing unless overridden. The cast assumes
     * the SDK hands back a JSONObject.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if(null == response){
                Log.i("dev-qq-login", "返回为空-登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject)response;
            if(null != jsonResponse && jsonResponse.length() == 0){
                Log.i("dev-qq-login", "返回为空-登录失败");

                return;
            }
            Log.i("dev-qq-login", "登录成功");
            doComplete(jsonResponse);

        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.i("dev-qq-login", "onError: " + e.errorDetail);

        }

        @Override
        public void onCancel() {
            Log.i("dev-qq-login", "onCancel: ");

            // Resets the flag so the next procQQLogin with a valid session logs out instead of
            // logging in again.
            if(isServerSideLogin){
                isServerSideLogin = false;
            }
        }
    }

    /**
     * Copies token, expiry and openid into the shared static mTencent only when all three are
     * non-empty. A missing key throws JSONException, which is caught and ignored, so mTencent
     * keeps whatever token it had.
     */
    public static void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString(com.tencent.connect.common.Constants.PARAM_ACCESS_TOKEN);
            String expires = jsonObject.getString(com.tencent.connect.common.Constants.PARAM_EXPIRES_IN);
            String openId = jsonObject.getString(com.tencent.connect.common.Constants.PARAM_OPEN_ID);

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The name is checked after trimming, so a whitespace-only name fails, though the untrimmed
     * text is what gets sent and saved. The grade check runs only if the name passed, so at most
     * one dialog appears per call.
     */
    private boolean CheckUserInfoOK()
    {
        boolean bIsOK = true;
        String strName = et_net_name.getText().toString().trim();
        if(strName.length() <= 0)
        {
            bIsOK = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegUserActivity.this);
            builder.setTitle("温馨提示");
            builder.setMessage("请填写用户名(必填)");
            builder.setNegativeButton("知道了", null);
            builder.show();
        }

        if(bIsOK)
        {
            String strGrade = spinner_user_grade.getSelectedItem().toString();
            if(strGrade.length() <= 0)
            {
                bIsOK = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(RegUserActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage("请选择年级(必填)");
                builder.setNegativeButton("知道了", null);
                builder.show();
            }
        }
        return bIsOK;
    }

    /**
     * Returns the stored user ID; on first use it creates one with CacheInfoMgr.createUserId and
     * saves it, so later calls and the server see the same ID.
     */
    private String getCurrentUserID()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);

        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);

        String strUserID = preferences.getString(strUserKey, "");
        Log.i("RegUser-getCurrentUserID-dev-1-UserID=", strUserID);
        if(strUserID == null || strUserID.length() <= 0)
        {
            CacheInfoMgr.PopDebugInfo(this, "RegUser-getCurrentUserID-dev-1-UserID=", strUserID);
            strUserID = CacheInfoMgr.createUserId();

            Editor editor = preferences.edit();
            editor.putString(strUserKey, strUserID);
            editor.commit();
            Log.i("RegUser-getCurrentUserID-dev-2-UserID=", strUserID);
        }

        return strUserID;
    }

    /**
     * Shows the loading page, captures the form values on the main thread as finals for the
     * worker, and disables the save button until mh_MsgHander re-enables it, so repeat taps cannot
     * start a second request. It then posts the form with 15-second connect and read timeouts.
     */
    private void doRegUserInfo()
    {
        if(wv_showInfo != null)
        {
            wv_showInfo.setVisibility(View.VISIBLE);
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
        }

        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);

        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);

        final String strUserName = getCurrentUserID();
        final String strNetName = et_net_name.getText().toString();
        // Sent as the spinner's text, while saveRegUserInfo stores the selected position.
        final String strGrade = spinner_user_grade.getSelectedItem().toString();

        btn_save_reguser.setEnabled(false);

        new Thread()
        {
            @Override
            public void run()
            {
                String strLink = getResources().getString(R.string.save_reguser_asp);

                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=clientbuilder.build();

                // The username field carries the ID from getCurrentUserID, and the typed name goes
                // as netname.
                FormBody formBody = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("netname", strNetName)
                        .add("grade", strGrade)
                        .add("score", "100")
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strLink)
                        .build();

                Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();
                    // Only a 2xx status counts as a reply, and its body text is then judged by the
                    // handler. The other branch closes the response before reporting failure.
                    if(response.isSuccessful())
                    {
                        // string() reads the whole body and closes it, so no separate close is
                        // needed on this path.
                        String result=response.body().string().trim();
                        Log.i("dev-result", result);

                        Message msg = mh_MsgHander.obtainMessage();
                        msg.what = R.integer.REG_USER_SUCCESS;
                        msg.obj = result;
                        mh_MsgHander.sendMessage(msg);
                    }
                    else
                    {
                        response.close();
                        mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                }
            }
        }.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so focus moves back to the dummy view even after returning from
        // the upload or login screens.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * Builds the loading WebView in code and adds it to the container sized to match parent. The
     * transparent background lets the layout behind show through. If CanWebViewHook returns false,
     * the container is hidden and wv_showInfo stays null.
     */
    private void createHTMLView()
    {
        if(CanWebViewHook()) {
            wv_showInfo = new WebView(this);

            webViewContainer.addView(wv_showInfo);
            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);

            wv_showInfo.setBackgroundColor(Color.TRANSPARENT);

            initWebViewSettings();
        }
        else
        {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false only if hookWebView throws; hookWebView itself catches every Throwable inside
     * its body.
     */
    private boolean CanWebViewHook()
    {
        boolean bCan = true;
        try
        {
            hookWebView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bCan = false;
        }

        return bCan;
    }

    /**
     * Uses reflection on the hidden android.webkit.WebViewFactory to build and store the WebView
     * provider when none exists yet. Above API 22 the provider class comes from getProviderClass,
     * on API 22 from getFactoryClass, and below 22 nothing is done. The provider is built through
     * its constructor taking a WebViewDelegate, itself made with its no-argument constructor.
     * Failures, including missing hidden members, are only logged.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstanceField = factoryClass.getDeclaredField("sProviderInstance");
            sProviderInstanceField.setAccessible(true);
            // The field is static, so get(null) reads it without an instance.
            Object sProviderInstance = sProviderInstanceField.get(null);
            // A provider that already exists means WebView has been set up, so nothing is
            // replaced.
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod = null;

            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // Field.set on a static field ignores its first argument, so the string passed has
                // no effect on which field is written.
                sProviderInstanceField.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Wide viewport with overview mode scales the page to the view's width. JavaScript is enabled
     * for pages loaded into this view, such as the local loading page.
     */
    private void initWebViewSettings()
    {
        WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets this WebView load the URL itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);

                String strErrHtml = "<html><body></body></html>";
                // Only a main-frame failure replaces the page with a blank document; failed
                // subresources leave the page as it is. This overload is called by the platform
                // from API 23 onward.
                if (request.isForMainFrame())
                    view.loadData(strErrHtml, "text/html", "UTF-8");
            }
        });
    }
}
