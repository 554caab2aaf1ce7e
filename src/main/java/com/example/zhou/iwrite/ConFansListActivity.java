/*
 * Shows a list of users, either fans or those named by the scare title, fetched as text from a
 * server. onCreate builds a Handler on the main thread, sets up the views and calls load_Content,
 * which shows a loading page in a WebView and starts a background OkHttp request. The request
 * thread posts the body or a failure code back to the Handler. The Handler splits the body into
 * user records for the list adapter, hides the loading page, and in scare mode also syncs each
 * record's ask and answer counts with the local FansUser table.
 */
package com.example.zhou.iwrite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.TopUserAdapter;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConFansListActivity extends AppCompatActivity {
    private ListView lv_top_list;
    private int mi_loadpage;
    private String mstr_InfoType;
    private TextView tv_fans_title;
    private WebView wv_showInfo;
    private FrameLayout webViewContainer;
    private Handler mh_Handler;

    private Button btn_confans_return;
    /**
     * Separator between user records in the server body; the text after the last separator is not
     * parsed as a record.
     */
    final static String USER_FLIT_KEY = "<br>";
    private ArrayList<HashMap<String, String>> userListData;
    private TopUserAdapter userListAdapter;

    /**
     * Handler message codes posted by the download thread: success carries the body in obj,
     * failure carries nothing.
     */
    final static int MSG_LOAD_OK = 0x1111;
    final static int MSG_LOAD_NOK = 0x0102;

    /**
     * Sent as the usertype query parameter; the scare title selects 2, any other title selects 1.
     */
    final static int USER_TYPE_FANS = 1;
    final static int USER_TYPE_SCARE = 2;

    /**
     * Helper and database opened in onCreate and closed in onDestroy; procDataLocalfromServer
     * reads and writes through mStoreImgDB.
     */
    private MyOpenHelper mSqlHelper;
    private SQLiteDatabase mStoreImgDB;


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confanslist);
        Intent intent = this.getIntent();
        mstr_InfoType = intent.getStringExtra(getResources().getString(R.string.key_title));

        mSqlHelper = new MyOpenHelper(this);
        mStoreImgDB = mSqlHelper.getReadableDatabase();
        // Created on the main thread, so handleMessage runs there even though messages come from
        // the download thread.
        mh_Handler = new Handler() {
            public void handleMessage(Message msg) {
                // A reply that arrives after the user left finds the local database closed.
                if (isFinishing())
                    return;
                switch (msg.what) {
                    case MSG_LOAD_NOK:
                        Toast.makeText(ConFansListActivity.this, "用户信息读取失败!", Toast.LENGTH_SHORT).show();
                        endLoad();
                        break;
                    // msg.obj carries the trimmed response body.
                    case MSG_LOAD_OK:

                        String data = (String) msg.obj;
                        showDataList(data);
                        endLoad();
                        break;
                    default:
                        break;
                }
            }

        };


        init_UI();

        if (mstr_InfoType != null)
            tv_fans_title.setText(mstr_InfoType);
        load_Content();
    }

    /**
     * Cuts one record off the front of data at each separator and reads its fields by key through
     * CacheInfoMgr.getValueByKey. For "a<br>b<br>c" it adds records a and b, and c is dropped.
     * Rows are appended to userListData, so the adapter is notified once at the end.
     */
    private void showDataList(String data) {
        if ((data == null) || (data.length() <= 0))
            return;

        int iOneUser = data.indexOf(USER_FLIT_KEY);
        while ((iOneUser  >= 0) && (data.length() > 0)) {
            String oneUserInfo = data.substring(0, iOneUser);
            data = data.substring(iOneUser + USER_FLIT_KEY.length());

            HashMap<String, String> mapData = new HashMap<String, String>();
            String strUserName = CacheInfoMgr.getValueByKey(oneUserInfo, "username");
            mapData.put("username", strUserName);
            String strUserID = CacheInfoMgr.getValueByKey(oneUserInfo, "userid");
            mapData.put("userid", strUserID);
            String strScore = CacheInfoMgr.getValueByKey(oneUserInfo, "score");
            mapData.put("score", strScore);
            String strAskNum = CacheInfoMgr.getValueByKey(oneUserInfo, "asknum");
            mapData.put("asknum", strAskNum);
            String strAnswerNum = CacheInfoMgr.getValueByKey(oneUserInfo, "answernum");
            mapData.put("answernum", strAnswerNum);
            String strFansNum = CacheInfoMgr.getValueByKey(oneUserInfo, "fansnum");
            mapData.put("fansnum", strFansNum);
            String strConNum = CacheInfoMgr.getValueByKey(oneUserInfo, "connum");
            mapData.put("connum", strConNum);
            String strGrade = CacheInfoMgr.getValueByKey(oneUserInfo, "grade");
            mapData.put("grade", strGrade);
            String strImgURL = CacheInfoMgr.getValueByKey(oneUserInfo, "imgurl");
            mapData.put("imgurl", strImgURL);

            // Scare rows get the scare user type and a local database sync that adds localasknum
            // and localanswernum to the map before it joins the list.
            if (mstr_InfoType.equals(getResources().getString(R.string.user_scare_title))) {
                mapData.put(TopUserAdapter.KEY_USER_TYPE, TopUserAdapter.USRE_TYPE_SCARE);
                //保存当前数据库, 设置准确数据到列表中
                procDataLocalfromServer(mapData);
            }
            else
                mapData.put(TopUserAdapter.KEY_USER_TYPE, TopUserAdapter.USER_TYPE_FANS);

            userListData.add(mapData);
            iOneUser = data.indexOf(USER_FLIT_KEY);
        }

        userListAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the user's row in FansUser by userid. If found, the stored ask and answer counts go
     * into the map and the row is updated with the server counts. If not, both local counts are
     * set to "0" and a new row is inserted with the server counts and a score of "0".
     */
    private void procDataLocalfromServer(HashMap<String, String> mapData) {
        if (mapData != null) {
            String strUserID = mapData.get("userid");
            String strServAskNum = mapData.get("asknum");
            String strServAnswerNum = mapData.get("answernum");

            Cursor cursor = null;
            boolean bHaveData = false;

            String strSQLWhere = "userid like ? ";
            if (mStoreImgDB != null) {

                cursor =
                        mStoreImgDB.query("FansUser", null,
                                strSQLWhere, new String[]{strUserID},
                                null, null, null);

                // bHaveData keeps the lookup result after the cursor is closed, so the write step
                // below can choose between update and insert.
                if ((cursor != null) && (cursor.moveToFirst())){
                    bHaveData = cursor.moveToFirst();
                    int iColIndex = cursor.getColumnIndex("asknum");
                    String strAskNum = cursor.getString(iColIndex);

                    iColIndex = cursor.getColumnIndex("answernum");
                    String strAnswerNum = cursor.getString(iColIndex);
                    mapData.put("localasknum", strAskNum);
                    mapData.put("localanswernum", strAnswerNum);
                    cursor.close();
                }
                else {
                    if (cursor != null)
                        cursor.close();
                    mapData.put("localasknum", "0");
                    mapData.put("localanswernum", "0");
                }

                ContentValues values = new ContentValues();

                // The cursor reference is still non-null after close, so this branch is decided by
                // bHaveData.
                if ((cursor != null) && bHaveData) {
                    values.put("asknum", strServAskNum);
                    values.put("answernum", strServAnswerNum);
                    mStoreImgDB.update("FansUser", values, strSQLWhere, new String[]{strUserID});
                } else {
                    values.put("userid", strUserID);
                    values.put("score", "0");
                    values.put("asknum", strServAskNum);
                    values.put("answernum", strServAnswerNum);
                    mStoreImgDB.insert("FansUser", null, values);
                }

            }
        }
    }

    /**
     * The database is closed and the WebView destroyed before super.onDestroy, after which the
     * activity is finished.
     */
    protected void onDestroy() {
        if (mStoreImgDB != null)
            mStoreImgDB.close();
        if (wv_showInfo != null) {
            webViewContainer.removeView(wv_showInfo);
            wv_showInfo.destroy();
        }

        super.onDestroy();
    }

    /**
     * Called after either a success or a failure message, so the loading overlay goes away in both
     * cases; it does nothing when no WebView was created.
     */
    private void endLoad() {
        if (wv_showInfo != null) {
            webViewContainer.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }

    /**
     * Sets the first page to 1 and wires up the views. createHTMLView must run before
     * load_Content, which checks wv_showInfo. The list adapter shares userListData with
     * showDataList.
     */
    private void init_UI() {
        mi_loadpage = 1;
        lv_top_list = (ListView)findViewById(R.id.lv_fans_list);
        webViewContainer = (FrameLayout)findViewById(R.id.load_fans_webcontainer);
        tv_fans_title = (TextView)findViewById(R.id.tv_fans_title);

        btn_confans_return = (Button) findViewById(R.id.btn_confans_return);
        btn_confans_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        createHTMLView();

        userListData = new ArrayList<HashMap<String, String>>();
        userListAdapter = new TopUserAdapter(this, userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Guards against a click position outside the current list before reading the row.
                if ((userListData != null) && (position < userListData.size()) && (position >= 0)) {
                    HashMap<String, String> mapUserInfo = userListData.get(position);

                    showUserInfoActivity(mapUserInfo);
                }
            }
        });
    }

    /**
     * Shows the loading page, then requests one page. With the scare title, a page of 1 and user
     * id 42, the query appended to the get_fanslist_asp URL is "?page=1&usertype=2&userid=42".
     */
    private void load_Content() {
        if (wv_showInfo != null) {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }
        int iUserType = USER_TYPE_FANS;
        if (mstr_InfoType.equals(getResources().getString(R.string.user_scare_title)))
            iUserType = USER_TYPE_SCARE;


        StringBuilder sb = new StringBuilder(getResources().getString(R.string.get_fanslist_asp));
        sb.append("?page=").append(mi_loadpage).append("&usertype=")
                .append(iUserType).append("&userid=").append(CacheInfoMgr.getLocalUserId(ConFansListActivity.this));
        DownLoad_Link_String(sb.toString());
    }

    /**
     * Copies the row's fields into a Bundle and passes the whole Bundle as the "userid" extra, so
     * TopUserInfoActivity reads it as a Bundle under that key.
     */
    private void showUserInfoActivity(HashMap<String, String> mapUserInfo) {
        Bundle bdl = new Bundle();
        bdl.putString("userid", mapUserInfo.get("userid"));
        bdl.putString("username", mapUserInfo.get("username"));
        bdl.putString("score", mapUserInfo.get("score"));
        bdl.putString("asknum", mapUserInfo.get("asknum"));
        bdl.putString("grade", mapUserInfo.get("grade"));
        bdl.putString("answernum", mapUserInfo.get("answernum"));
        bdl.putString("connum", mapUserInfo.get("connum"));
        bdl.putString("fansnum", mapUserInfo.get("fansnum"));
        bdl.putString("imgurl", mapUserInfo.get("imgurl"));

        Intent intent = new Intent(ConFansListActivity.this, TopUserInfoActivity.class);
        intent.putExtra("userid", bdl);
        startActivity(intent);
    }

    /**
     * Runs the blocking GET on a new thread with 15-second connect and read timeouts. Only a
     * successful response sends MSG_LOAD_OK with the trimmed body; a non-success status or an
     * IOException sends MSG_LOAD_NOK.
     */
    private void DownLoad_Link_String(final String strUrl) {
        new Thread(){

            @Override
            public void run() {
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        Message msg = mh_Handler.obtainMessage();
                        msg.what = MSG_LOAD_OK;
                        String result = response.body().string().trim();

                        msg.obj = result;
                        mh_Handler.sendMessage(msg);
                    } else {
                        response.close();
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

    /**
     * When CanWebViewHook returns true, a WebView is built in code and stretched over the
     * container. Otherwise wv_showInfo stays null and the container is removed from layout;
     * endLoad, load_Content and onDestroy all check for null before using it.
     */
    private void createHTMLView() {
        //可以加载网页, 采用WebView
        if (CanWebViewHook()) {
            wv_showInfo = new WebView(this);
            webViewContainer.addView(wv_showInfo);//添加WebView到容器

            //设置webview的布局
            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);
            // The list shows through around the loading page.
            wv_showInfo.setBackgroundColor(Color.TRANSPARENT);
            initWebViewSettings();
        }
        else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Returns true when hookWebView returns without throwing.
     */
    private boolean CanWebViewHook() {
        boolean CanHook = false;

        try {
            hookWebView();
            CanHook = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return CanHook;
    }

    /**
     * Uses reflection to fill WebViewFactory's static provider field when it is still empty. It
     * does nothing if a provider exists or the API level is below LOLLIPOP_MR1. On LOLLIPOP_MR1 it
     * finds the provider class through getFactoryClass, and on later levels through
     * getProviderClass. That class is built with a WebViewDelegate made by its no-argument
     * constructor.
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
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // The field is static, so Field.set ignores its first argument and stores the
                // instance in the class field.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns off caching and turns on JavaScript. From Lollipop on, it allows mixed HTTP and HTTPS
     * content in compatibility mode.
     */
    private void initWebViewSettings() {
        WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);// 设置支持Javascript
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; //继续执行后面的处理
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                if (request.isForMainFrame())
                    view.loadData(strErrHtml,"text/html","UTF-8");
            }
        });
    }

}
