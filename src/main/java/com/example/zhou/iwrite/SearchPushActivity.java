/*
 * Shows a list of search or push results fetched from a server link passed in the starting Intent,
 * and opens a chosen entry in another activity. onCreate adds the user name and net name from
 * shared preferences to the LINK extra. load_Content then shows a loading page in a WebView
 * overlay and downloads the text on a background thread. The thread hands the result to
 * msgHandler, which on the UI thread parses the "<br>"-separated records into mlst_LoadData,
 * refreshes the list and hides the overlay. The overlay WebView is built only when CanWebViewHook
 * reports success; otherwise startLoad and endLoad do nothing.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchPushActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_info;
    private Button btn_back;
    private ImageButton ibtn_back;
    private ListView lv_search_push;
    private FrameLayout webViewContainer;

    /**
     * Backing list of the adapter; each map holds the keys title, maintype, filelink and wordnum.
     * Rows are added to this list in place, so the adapter shows them after notifyDataSetChanged.
     */
    private ArrayList<Map<String, String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter;

    private WebView wv_showInfo;

    /**
     * Created in onCreate on the UI thread, so messages sent from the download thread are handled
     * on the UI thread, where views may be touched.
     */
    private Handler msgHandler;
    /**
     * Message codes for the download result; MSG_LOAD_OK carries the trimmed response body in obj,
     * and MSG_LOAD_NOK carries nothing.
     */
    private final static int MSG_LOAD_OK = 7040;
    private final static int MSG_LOAD_NOK = 7041;

    /**
     * Separator between records in the downloaded text; each record is then read field by field
     * with CacheInfoMgr.getValueByKey.
     */
    static final String WRITE_FLIT_KEY = "<br>";

    /**
     * Extra keys read from the starting Intent and reused when starting the detail activities, so
     * both sides must use the same keys.
     */
    private static final String LINK="LINK";
    private static final String TITLE="TITLE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_push);

        Intent intent = getIntent();
        String strLink = intent.getStringExtra(LINK);
        String strTitle = intent.getStringExtra(TITLE);

        // Must exist before load_Content runs, because the download thread posts its result to
        // this handler.
        msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_OK: {
                        String strData = (String) msg.obj;
                        showNewWriteList(strData);
                        endLoad();
                        break;
                    }

                    case MSG_LOAD_NOK:
                        endLoad();
                        Toast.makeText(SearchPushActivity.this, "数据读取失败！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        init_UI();

        tv_info.setText(strTitle);

        // The parameters are appended with "&", so the incoming link is expected to already hold a
        // query string. For example, ".../search?key=x" becomes
        // ".../search?key=x&username=...&netname=...". Preference values that are missing become
        // empty strings.
        StringBuilder sb = new StringBuilder(strLink);

        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strUserKey = getResources().getString(R.string.user_key);
        String strUserName = preferences.getString(strUserKey, "");

        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetName = preferences.getString(strNetNameKey, "");

        String strUTFNetName;
        try {
            // The user id and the net name are URL-encoded before they go into the query.
            strUTFNetName = URLEncoder.encode(strNetName, "UTF-8");

            sb.append("&username=").append(URLEncoder.encode(strUserName, "UTF-8")).append("&netname=").append(strUTFNetName);

            strLink = sb.toString();
            load_Content(strLink);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            Log.i("iwrite-searchpushactivity-", "load-content fail!");
        }
    }

    private void init_UI() {

        tv_info = (TextView) findViewById(R.id.tv_info);
        lv_search_push = (ListView) findViewById(R.id.lv_search_push);

        webViewContainer = (FrameLayout) findViewById(R.id.searchpush_load_container);

        ibtn_back = (ImageButton) findViewById(R.id.ibtn_web_back);
        btn_back = (Button) findViewById(R.id.btn_web_back);

        ibtn_back.setOnClickListener(this);
        btn_back.setOnClickListener(this);

        // Only recolors the text while the button is pressed; returning false leaves the event
        // unconsumed, so the click still reaches onClick.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_back.setTextColor(Color.rgb(255, 0, 255));
                        break;

                    case MotionEvent.ACTION_UP:
                        btn_back.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        lv_search_push.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows are the maps from mlst_LoadData; filelink is relative and gets prefixed
                // with the server address resource.
                Map<String, String> mpItem = (Map<String, String>) lv_search_push.getItemAtPosition(position);
                String strFileLink = getResources().getString(R.string.ip_address) + mpItem.get("filelink");
                String strMaintype = mpItem.get("maintype");

                // Rows whose maintype equals the help title open in WebViewActivity under that
                // title; showNewWriteList gives this maintype to each record whose server type was
                // the search ask key. Other rows open in WebContentActivity under their own title.
                if (strMaintype != null && strMaintype.trim().equals(getResources().getString(R.string.ex_help_title))) {
                    Intent intent = new Intent(SearchPushActivity.this, WebViewActivity.class);
                    intent.putExtra(LINK, strFileLink);
                    intent.putExtra(TITLE, getResources().getString(R.string.ex_help_title));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SearchPushActivity.this, WebContentActivity.class);
                    intent.putExtra(LINK, strFileLink);
                    intent.putExtra(TITLE, mpItem.get("title"));
                    startActivity(intent);
                }
            }
        });

        mlst_LoadData = new ArrayList<Map<String, String>>();
        // Maps the four keys to the row views in order, so the file link is shown in tv_subtype.
        ma_loadAdapter = new SimpleAdapter(this, mlst_LoadData, R.layout.datalist_view, new String[]{"title", "maintype", "filelink", "wordnum"},
                new int[]{R.id.tv_Name, R.id.tv_maintyppe, R.id.tv_subtype, R.id.tv_wordnum});

        lv_search_push.setAdapter(ma_loadAdapter);

        // Must come after webViewContainer is looked up, since the overlay WebView is added to it.
        createHTMLView();
    }

    /**
     * Splits the text at each "<br>" and appends one row per record. Text after the last separator
     * is not parsed: "A<br>B<br>C" yields rows A and B only, and text with no separator adds no
     * rows.
     */
    private void showNewWriteList(String strDataInfo) {
        if (strDataInfo != null && strDataInfo.length() > 0) {
            int iOneWrite = strDataInfo.indexOf(WRITE_FLIT_KEY);
            String oneWriteInfo;

            while (iOneWrite >= 0 && strDataInfo.length() > 0) {
                oneWriteInfo = strDataInfo.substring(0, iOneWrite);
                strDataInfo = strDataInfo.substring(iOneWrite + WRITE_FLIT_KEY.length());

                HashMap<String, String> mpData = new HashMap<String, String>();
                String strTitle = CacheInfoMgr.getValueByKey(oneWriteInfo, "title");
                mpData.put("title", strTitle);

                String strWordNum = CacheInfoMgr.getValueByKey(oneWriteInfo, "wordnum");
                String strMaintype = CacheInfoMgr.getValueByKey(oneWriteInfo, "maintype");

                // Records of the ask type are relabeled with the help title and their count is
                // shown as replies; all other records show it as a word count.
                if (strMaintype.trim().equals(getResources().getString(R.string.search_ask_key))) {
                    strMaintype = getResources().getString(R.string.ex_help_title);
                    mpData.put("wordnum", "回复：" + strWordNum);
                } else {
                    mpData.put("wordnum", "字数：" + strWordNum);
                }
                mpData.put("maintype", strMaintype);

                String strFileLink = CacheInfoMgr.getValueByKey(oneWriteInfo, "filelink");
                mpData.put("filelink", strFileLink);

                mlst_LoadData.add(mpData);

                iOneWrite = strDataInfo.indexOf(WRITE_FLIT_KEY);

            }

            // Called once after all rows are added, so the list redraws a single time.
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    private void load_Content(String strLink) {
        startLoad();

        DownLoad_Link_String(strLink);
    }

    /**
     * Both this method and endLoad do nothing when createHTMLView left wv_showInfo null.
     */
    private void startLoad() {
        if (wv_showInfo != null) {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }
    }

    private void endLoad() {
        if (wv_showInfo != null) {
            webViewContainer.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }


    @Override
    public void onClick(View v) {
        // Both back buttons close the activity.
        switch (v.getId()) {
            case R.id.ibtn_web_back:
            case R.id.btn_web_back:
                finish();
                break;
        }
    }


    /**
     * Runs the blocking OkHttp call on a new thread with 15-second connect and read timeouts. A
     * successful response sends MSG_LOAD_OK with the body. A failing status or an IOException
     * sends MSG_LOAD_NOK, which hides the overlay and shows a toast.
     */
    private void DownLoad_Link_String(final String strUrl) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();

                Request request = new Request.Builder().get().url(strUrl).build();

                Call call = client.newCall(request);

                Response response;
                try {
                    response = call.execute();
                    if (response.isSuccessful()) {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = MSG_LOAD_OK;
                        String result = response.body().string().trim();

                        msg.obj = result;
                        msgHandler.sendMessage(msg);
                    } else {
                        response.close();
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

    private void createHTMLView() {
        // When the hook check fails, the overlay container is set to GONE and wv_showInfo stays
        // null, which startLoad and endLoad check.
        if (CanWebViewHook()) {
            wv_showInfo = new WebView(this);
            webViewContainer.addView(wv_showInfo);
            // Read after addView, because adding the view to the container gives it layout params.
            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

            wv_showInfo.setLayoutParams(params);
            wv_showInfo.setBackgroundColor(Color.TRANSPARENT);

            initWebViewSettings();
        } else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    private boolean CanWebViewHook() {
        boolean bRet;
        try {
            hookWebView();
            bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    /**
     * Uses reflection on the hidden WebViewFactory class to create a provider and store it in the
     * static sProviderInstance field, but only when that field is still null. Above API 22 the
     * provider class comes from getProviderClass, on API 22 from getFactoryClass, and below that
     * nothing is done. Any Throwable is only printed.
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
            // The provider is built through its constructor that takes a WebViewDelegate, with a
            // delegate made from that class's no-argument constructor.
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // For a static field the first argument of Field.set is ignored, so the value goes
                // into WebViewFactory.sProviderInstance.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {

            e.printStackTrace();
        }
    }


    /**
     * Enables JavaScript and wide-viewport overview mode for pages shown in the overlay, with
     * UTF-8 as the default text encoding.
     */
    private void initWebViewSettings() {

        WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(

                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);

                        String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";

                        // Only a failed main-frame load is replaced by the error page; failures of
                        // sub-resources such as images or scripts leave the page as it is.
                        if (request.isForMainFrame())
                            view.loadData(strErrHtml, "text/html", "UTF-8");
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                        // Cancelling stops the load on any certificate error instead of
                        // proceeding.
                        handler.cancel();// 拒绝无效证书
                    }
                }

        );
    }
}
