/*
 * Displays a server-rendered help list in a WebView that sits inside a SwipeRefreshLayout. The
 * page URL is built from the list type, the stored user ID, the URL-encoded net name and a page
 * counter. onCreate reads the list type, then init wires the views and creates the WebView after
 * trying the reflective provider setup in hookWebView, and refreshHelpList loads page 1. Swiping
 * and the next-page button both increment mi_page and reload. Returning from PushHelpActivity with
 * data resets to page 1. Answer links open in WebViewActivity, and posting help requires a stored
 * net name.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a paged help list in a WebView. The LINK extra selects the list: HELPLIST_SELF is self
 * help, HELPLIST_ANSWER is the answer list, and any other value (default HELPLIST_MAIN) is the
 * general list.
 */
public class HelpListActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView wv_showInfo;
    private TextView tv_exhelp_title;
    private ImageButton ibtn_help_back;
    /**
     * Page number sent as the page query parameter, starting at 1. It only increases, except that
     * init and a return from the posting screen set it back to 1.
     */
    private int mi_page;
    /**
     * Compared in refreshHelpList against the CacheInfoMgr list constants to pick the base URL.
     */
    private int mi_listType;
    private Button btn_ex_help;
    private Button btn_next_page;
    /**
     * Hosts the WebView that createHTMLView adds. Its spinner is stopped by onProgressChanged when
     * a load reaches 100.
     */
    private SwipeRefreshLayout webViewContainer;
    private static final String TITLE = "TITLE";
    /**
     * Used both as the key read from the incoming intent, where it holds an int list type, and as
     * the key written for WebViewActivity, where it holds a URL string.
     */
    private static final String LINK = "LINK";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhelp);

        Intent intent = getIntent();
        // Read before refreshHelpList runs, since that method picks its base URL from this value.
        mi_listType = intent.getIntExtra(LINK, CacheInfoMgr.HELPLIST_MAIN);

        // init must run first: initTitle writes to tv_exhelp_title, which init finds, and
        // refreshHelpList needs the wv_showInfo that init creates.
        init();
        initTitle();
        refreshHelpList();
    }

    private void initTitle()
    {
        Intent intent = getIntent();
        // A missing TITLE extra yields null, which the TextView shows as empty text.
        String strTitle = intent.getStringExtra(TITLE);
        tv_exhelp_title.setText(strTitle);
    }

    private void init()
    {
        mi_page = 1;

        tv_exhelp_title = (TextView)findViewById(R.id.tv_exhelp_title);
        ibtn_help_back = (ImageButton)findViewById(R.id.ibtn_help_back);
        btn_ex_help = (Button)findViewById(R.id.btn_ex_help);
        // The next-page button is the view with id btn_my_answer. onClick matches that id for the
        // next-page action.
        btn_next_page = (Button)findViewById(R.id.btn_my_answer);
        webViewContainer = (SwipeRefreshLayout)findViewById(R.id.help_swipe_layout);

        webViewContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        // Pulling down moves on to the next page instead of reloading the current one. The spinner
        // is cleared by the WebChromeClient once loading completes.
        webViewContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mi_page++;
                refreshHelpList();
            }
        });

        ibtn_help_back.setOnClickListener(this);
        btn_ex_help.setOnClickListener(this);
        btn_next_page.setOnClickListener(this);

        // Only tints the text while the button is pressed. Returning false leaves the event
        // unconsumed, so the click still reaches onClick.
        btn_ex_help.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        btn_ex_help.setTextColor(Color.LTGRAY);
                        break;

                    case MotionEvent.ACTION_UP:
                        btn_ex_help.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        btn_next_page.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        btn_next_page.setTextColor(Color.LTGRAY);
                        break;

                    case MotionEvent.ACTION_UP:
                        btn_next_page.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });

        // Runs last, so webViewContainer has already been found before the WebView is added to it.
        createHTMLView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A return without a data intent skips the reload whatever the request code.
        if (data == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Any result code counts, as long as data is present and the request code is
        // HELP_PUSH_CODE. The list then restarts at page 1 so a new post can be seen.
        if (requestCode == (getResources().getInteger(R.integer.HELP_PUSH_CODE)))
        {
            mi_page = 1;
            refreshHelpList();
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the stored ID under user_key. If none is stored, it builds one from the user_key
     * string, the current epoch milliseconds and the local time formatted as yyyy-MM-dd_HH:mm:ss,
     * and commits it so later calls return the same ID.
     */
    private String getCurrentUserID()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strUserID = preferences.getString(strUserKey, "");
        if (strUserID==null || strUserID.length()<=0)
        {
            long cursystime = System.currentTimeMillis();
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            String curtime = sDateFormat.format(new Date());
            StringBuilder sb = new StringBuilder(strUserKey);
            sb.append(cursystime).append(curtime);
            strUserID = sb.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(strUserKey, strUserID);
            editor.commit();
        }

        return strUserID;
    }

    private void refreshHelpList()
    {
        // When the WebView could not be created, reloads are skipped without any message.
        if (wv_showInfo == null) return;

        String strURL = getResources().getString(R.string.help_list_asp);
        // The default is help_list_asp. Only the SELF and ANSWER types replace it.
        switch (mi_listType)
        {
            case CacheInfoMgr.HELPLIST_SELF:
                strURL = getResources().getString(R.string.self_help_asp);
                break;
            case CacheInfoMgr.HELPLIST_ANSWER:
                strURL = getResources().getString(R.string.answer_list_asp);
                break;
        }

        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strUserName = getCurrentUserID();

        String strNetNameKey = getResources().getString(R.string.net_name);
        String netName = preferences.getString(strNetNameKey, "");
        try
        {
            // The net name is percent-encoded as UTF-8 before it goes into the query. Java
            // requires UTF-8 to be supported, and if the exception were thrown the load would be
            // abandoned.
            netName = URLEncoder.encode(netName, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return;
        }

        StringBuilder sb = new StringBuilder(strURL);
        // For example, page 3 gives base?username=ID&netname=ENCODED&page=3. An empty net name
        // gives netname= with nothing after it.
        sb.append("?username=").append(strUserName).append("&netname=").append(netName).append("&page=").append(mi_page);
        strURL = sb.toString();
        wv_showInfo.loadUrl(strURL);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ibtn_help_back:
                finish();
                break;
            case R.id.btn_my_answer:
                mi_page++;
                refreshHelpList();
                break;
            case R.id.btn_ex_help:
                // HELP_PUSH_CODE is passed so that onActivityResult can recognise the return from
                // the posting screen and reload from page 1.
                if (canPushHelp())
                {
                    Intent intent = new Intent(this, PushHelpActivity.class);
                    startActivityForResult(intent, (getResources().getInteger(R.integer.HELP_PUSH_CODE)));
                }
                break;
        }
    }

    /**
     * Posting needs a non-empty net_name in preferences. Without one, a dialog offers the
     * registration screen and false is returned, so nothing else is started.
     */
    private boolean canPushHelp()
    {
        boolean bCanDo = true;

        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetName = preferences.getString(strNetNameKey, null);

        if ( (strNetName==null) || (strNetName.length()<=0) ) {
            bCanDo = false;
            new AlertDialog.Builder(HelpListActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发布求助！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(HelpListActivity.this, RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }

        return bCanDo;
    }

    private String getTitleInfo()
    {
        return getResources().getString(R.string.ex_help_title);
    }

    /**
     * Matches by substring against the trimmed help_answer_asp string, so any URL containing it,
     * whatever its query, is sent to ProcInterActionWeb.
     */
    private boolean NeedInterActionWeb(String url)
    {
        boolean isNeed = false;

        if ((url!=null) && url.contains(getResources().getString(R.string.help_answer_asp).trim()))
            isNeed = true;

        return isNeed;
    }

    /**
     * Opens the tapped URL in WebViewActivity, passing the URL under LINK and the ex_help_title
     * string under TITLE.
     */
    private void ProcInterActionWeb(WebView view, String url)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(HelpListActivity.LINK, url);
        intent.putExtra(HelpListActivity.TITLE, getTitleInfo());
        startActivity(intent);
    }

    private void createHTMLView()
    {
        // When the provider setup returns normally, the WebView is built in code. Otherwise the
        // container is hidden and wv_showInfo stays null, which refreshHelpList checks.
        if (CanWebViewHook()) {
            wv_showInfo = new WebView(this);
            webViewContainer.addView(wv_showInfo);
            // addView without params gives the child default layout params, so getLayoutParams is
            // non-null here and only needs resizing to fill the container.
            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);

            initWebViewSettings();
        } else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }

    }

    /**
     * True whenever hookWebView returns without throwing.
     */
    private boolean CanWebViewHook() {
        boolean bCanIt = false;

        try {
            hookWebView();
            bCanIt = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bCanIt;
    }

    /**
     * Reads WebViewFactory's private static sProviderInstance and returns if it is already set.
     * Otherwise it gets the provider class through getProviderClass above API 22, or through
     * getFactoryClass on API 22, and returns early below API 22. It then builds the provider
     * around a new WebViewDelegate and stores it in the static field, so later WebView
     * construction finds a provider already present.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            // null is the receiver because the field is static.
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
            // The method is static, so the object passed to invoke is ignored.
            Class<?> providerClass = (Class<?>)getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                Object newProvider = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", newProvider.toString());
                field.set("sProviderInstance", newProvider);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings()
    {
        WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Caching is off, so every load fetches the list from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // From API 21, allows an https page to load some http content under the platform's
            // compatibility rules.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_showInfo.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true keeps the WebView from loading the URL itself, while false lets
                // it load in place.
                boolean isOK = false;
                if (NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view, url);
                    isOK = true;
                }
                return isOK;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                // Only failures of the main document replace the page, so a missing image or
                // script does not blank the list.
                if (request.isForMainFrame())
                    view.loadData(strErrHtml,"text/html","UTF-8");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages whose certificate cannot be verified
                handler.cancel();
            }
        });

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The swipe spinner is stopped only at full progress. The null check guards the
                // case where the container was not found.
                if (newProgress==100 && webViewContainer!=null) {
                    webViewContainer.setRefreshing(false);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

}
