/*
 * Shows a web page whose link and title arrive as Intent extras, inside a WebView built at run
 * time, with a banner ad and sometimes an interstitial ad, and awards local points for reading and
 * answering. onCreate decides from the title whether the page counts as a read, runs the ad logic,
 * builds the views, then loads the link and records the start time. Before the WebView is created,
 * hookWebView uses reflection to place a provider instance in WebViewFactory. The WebViewClient
 * turns certain link patterns into actions such as scoring, counting answers or opening
 * TopUserInfoActivity, and onDestroy tears down the views and may award a reading point. Scores
 * and counts are kept in SharedPreferences and mirrored in CacheInfoMgr.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Intent extra keys: the caller passes the page title under TITLE and the URL under LINK, and
     * onDestroy and the link handler read them again from the same Intent.
     */
    private static final  String TITLE = "TITLE";
    private static final  String LINK = "LINK";
    private WebView wv_showInfo;
    /**
     * Wall-clock millis taken right after loadUrl; onDestroy compares against it to decide whether
     * the page stayed open long enough to earn a point.
     */
    private long lstartReadTime;
    private Button btn_back;
    private ImageButton ibtn_back;
    private ProgressBar pb_loadprogress;
    private TextView tv_info;
    private ViewGroup bannerContainer;
    private BannerView bv;
    private InterstitialAD iad;
    private  FrameLayout webViewContainer;
    /**
     * Gates the interstitial ad; onCreate sets it from the title before showAdvertisement reads
     * it.
     */
    private boolean mb_canshowInterAd = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = this.getIntent();
        String strLink = intent.getStringExtra(LINK);
        String strTitle = intent.getStringExtra(TITLE);

        // Only titles containing the new_write_name or ex_help_title string count as a read: they
        // bump the read counter in CacheInfoMgr and allow the interstitial, while any other title
        // disables it.
        if ( strTitle.contains(getResources().getString(R.string.new_write_name)) ||
             strTitle.contains(getResources().getString(R.string.ex_help_title)) ){
                                CacheInfoMgr.Instance().addReadTimes();
                                mb_canshowInterAd = true;
        } else {  mb_canshowInterAd = false;  }

        // Looked up before showAdvertisement because initBanner adds the BannerView to this
        // container.
        bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
        showAdvertisement();

        // init creates the WebView, so the null check below covers the case where createHTMLView
        // left it null.
        init();
        tv_info.setText(strTitle);
        if (wv_showInfo != null){
            wv_showInfo.loadUrl(strLink);
            lstartReadTime = System.currentTimeMillis();
        }
    }

    private void showAdvertisement(){
        //广告选择， 在2 和 3 的时候，都会尝试显示网页广告
        if (CacheInfoMgr.Instance().getAdverseType() >= 2) {
            initBanner();
            this.bv.loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }

        //广告类型为3时，满足阅读次数条件的情况下，插屏广告隔一次显示一次
        if ((CacheInfoMgr.Instance().getAdverseType() >= 3) && (CacheInfoMgr.Instance().getReadTimes(2) == 0) && (mb_canshowInterAd)) {
            // mb_CanReadShowAd is a static flag on CacheInfoMgr, so the toggle carries across
            // activity instances: a qualifying open with true shows the ad and sets false, the
            // next qualifying open shows nothing and sets it back to true.
            if (CacheInfoMgr.mb_CanReadShowAd) {
                showAD();
                CacheInfoMgr.mb_CanReadShowAd = false;
            } else {CacheInfoMgr.mb_CanReadShowAd = true;}
        }
    }

    /**
     * Builds the banner from the app and placement ids in resources, sets a refresh of 30, only
     * logs the callbacks, and adds the view to bannerContainer; the caller then calls loadAD.
     */
    private void initBanner() {
        String strAppId = getResources().getString(R.string.app_ad_id);
        String strBannerAdId = getResources().getString(R.string.banner_ad_id);
        this.bv = new BannerView(this, ADSize.BANNER, strAppId, strBannerAdId);
        bv.setRefresh(30);
        this.bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(AdError error) {
                Log.i("AD_DEMO", String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(), error.getErrorMsg()));
            }
            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        bannerContainer.addView(this.bv);
    }

    /**
     * Creates the interstitial once per activity on first use and reuses it on later calls.
     */
    private InterstitialAD getIAD() {
        if (this.iad == null) {
                String strAppId = getResources().getString(R.string.app_ad_id);
                String strInsertAdId = getResources().getString(R.string.insert_ad_id);
                this.iad = new InterstitialAD(this, strAppId, strInsertAdId);
         }

        return this.iad;
    }

    /**
     * The listener shows the ad only after it has been received, so it is set before loadAD; a
     * failed load just logs. this.iad is non-null at loadAD because getIAD has just ensured it.
     */
    private void showAD() {
        //初始化一个 InterstitialAD 对象
        getIAD().setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onNoAD(AdError error) {
                Log.i("AD_DEMO", String.format("LoadInterstitialAd Fail, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
            }
            @Override
            public void onADReceive() {
                Log.i("AD_DEMO", "onADReceive");
                iad.show();
            }
        });
        //加载广告
        this.iad.loadAD();
    }

    private void init(){
        this.pb_loadprogress = (ProgressBar) findViewById(R.id.pb_loadprogress);
        this.tv_info = (TextView) findViewById(R.id.tv_info);
        this.webViewContainer = (FrameLayout) findViewById(R.id.frame_layout_web);

        this.ibtn_back = (ImageButton) findViewById(R.id.ibtn_web_back);
        this.btn_back = (Button) findViewById(R.id.btn_web_back);
        this.ibtn_back.setOnClickListener(this);
        this.btn_back.setOnClickListener(this);
        // Only tints the button text while pressed, magenta on down and black on up; returning
        // false lets the event continue so onClick still fires.
        this.btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btn_back.setTextColor(Color.rgb(255,0,255));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_back.setTextColor(Color.rgb(0,0,0));
                        break;
                }
                return false;
            }
        });

        createHTMLView();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btn_web_back:
            case R.id.ibtn_web_back:

                // Both back buttons end the activity with the SEARCH_RESULT_CODE integer resource
                // as result code.
                this.setResult(this.getResources().getInteger(R.integer.SEARCH_RESULT_CODE));
                this.finish(); break;
            default:  break;
        }
    }

    @Override
    public void onBackPressed(){
        // The system back key first steps back through the page history; the activity closes only
        // when there is none.
        if (wv_showInfo != null && wv_showInfo.canGoBack()) wv_showInfo.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed and dropped, and the WebView is detached from its container
        // before WebView.destroy is called.
        bannerContainer.removeAllViews();
        if (this.bv != null) {
            this.bv.destroy();
            this.bv = null;
        }
        if (this.wv_showInfo != null) {
            this.webViewContainer.removeView(this.wv_showInfo);
            this.wv_showInfo.destroy();
        }

        // A read point is granted only for titles containing new_write_name and only if more than
        // 10000 ms passed since loadUrl; for example, closing after 12 s awards it and after 8 s
        // does not. The toast appears only when CalcAndSaveScore returns a positive score.
        String strTitle = this.getIntent().getStringExtra(TITLE);
        if (strTitle != null && strTitle.contains(getResources().getString(R.string.new_write_name))) {
            long curtime = System.currentTimeMillis();
            if (curtime - lstartReadTime > 10000){
                if (CalcAndSaveScore(CacheInfoMgr.SCORE_TYPE_READ) > 0){
                    String strTip = "  阅读获得 1 个积分  ";
                    ToastUtil toastUtil = new ToastUtil();
                    toastUtil.Short(this, strTip).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
                }
            }
        }

        super.onDestroy();
    }

    /**
     * @param scoreType 1 阅读文章
     *                  2  问答
     */
    private int CalcAndSaveScore(int scoreType){
        // Returns 0 without saving when no net_name value is stored or it is empty. For the read
        // and answer types it adds one to the stored score, e.g. 4 becomes 5, saves it with commit
        // and returns the new total, so a positive result means a point was granted.
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences =  getSharedPreferences(strCfgFile, MODE_PRIVATE);
        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetName = preferences.getString(strNetNameKey, null);
        if (strNetName == null || strNetName.length() <= 0) return 0;

        int score = 0;
        String strScoreKey = getResources().getString(R.string.user_score_key);
        switch (scoreType){
            case CacheInfoMgr.SCORE_TYPE_READ: //阅读文章
                score = preferences.getInt(strScoreKey,0);
                ++score;
                break;
            case CacheInfoMgr.SCORE_TYPE_ANSWER: //问答
                score = preferences.getInt(strScoreKey,0);
                ++score;
                break;
            default: break;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strScoreKey, score);
        editor.commit();

        return score;
    }

    /**
     * 每答复一次，累计 ExAnserNum 次数
     */
    private void CaclAndSaveExAnswerNum(){
        // Adds one to the stored ex_answer_num count, e.g. 2 becomes 3, copies the new value into
        // CacheInfoMgr, then commits synchronously.
        String strCfgFile = getResources().getString(R.string.config_file);
        String strMsgKey = getResources().getString(R.string.ex_answer_num);

        SharedPreferences preferences =  getSharedPreferences(strCfgFile, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int newExAnserNum = preferences.getInt(strMsgKey,0);
        editor.putInt(strMsgKey, ++newExAnserNum);

        CacheInfoMgr.Instance().setExAnswerCount(newExAnserNum);
        editor.commit();
    }

    private void createHTMLView() {
        // The hook runs through CanWebViewHook before the WebView is constructed, as hookWebView
        // requires; when it reports false the container is hidden and wv_showInfo stays null,
        // which the other methods check.
        if (this.CanWebViewHook()){
            this.wv_showInfo = new WebView(this);
            this.webViewContainer.addView(this.wv_showInfo);

            // After addView the WebView carries layout params from the FrameLayout, so they are
            // not null here and can be set to fill the container.
            ViewGroup.LayoutParams params = this.wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.wv_showInfo.setLayoutParams(params);

            initWebViewSettings();
        } else {
            this.wv_showInfo = null;
            this.webViewContainer.setVisibility(View.GONE);
        }
    }

    private boolean CanWebViewHook(){
        // Becomes false only if hookWebView lets an Exception escape; exceptions it catches itself
        // leave the result true.
        boolean blCanHook = true;
        try { hookWebView();
        } catch (Exception e){
            e.printStackTrace();
            blCanHook = false;
        }

        return blCanHook;
    }

    /**
     * 通过反射为 WebViewFactory 设置 sProviderInstance
     * 时机：需在WebView创建前执行
     */
    public static void hookWebView() {
        // Reads WebViewFactory's static sProviderInstance by reflection, and returns early when it
        // is already set.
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
            // The method returning the provider class differs by API level: getProviderClass above
            // LOLLIPOP_MR1, getFactoryClass on LOLLIPOP_MR1, and below that no hook is attempted.
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The method is static, so the receiver passed to invoke is ignored. A WebViewDelegate
            // is built through its declared no-arg constructor, passed to the provider's
            // WebViewDelegate constructor, and the result stored in the static field; any
            // Throwable is logged and swallowed.
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings(){
        WebSettings webSettings = wv_showInfo.getSettings();
        // Wide viewport with overview mode makes pages fit the screen width; JavaScript is on, the
        // cache uses the default policy, and UTF-8 is the fallback text encoding.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        //链接进度条
        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows and tracks progress until 100, then turns INVISIBLE, which keeps
                // its space in the layout.
                if (newProgress == 100) {
                    pb_loadprogress.setVisibility(View.INVISIBLE);
                } else {
                    pb_loadprogress.setVisibility(View.VISIBLE);
                    pb_loadprogress.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // 重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; only the three
                // matched patterns are handled here, and any other URL returns false and loads
                // normally in this WebView. A URL with save_ok_asp reloads the original LINK
                // instead, may award one answer point and raises the answer count.
                if (url.contains(getResources().getString(R.string.save_ok_asp))){
                    String strLink = getIntent().getStringExtra(LINK);
                    wv_showInfo.loadUrl(strLink);
                    if (CalcAndSaveScore(CacheInfoMgr.SCORE_TYPE_ANSWER) > 0){
                        String strTip = "  答复获得 1 个积分  ";
                        ToastUtil toastUtil = new ToastUtil();
                        toastUtil.Short(WebViewActivity.this, strTip).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
                    }
                    CaclAndSaveExAnswerNum();
                } else if (url.contains(getResources().getString(R.string.save_pok_asp))) {
                    // 拦截该链接，不做处理
                } else if (url.contains(getResources().getString(R.string.show_topuser_asp))){
                    // The userid query value is taken from the link and sent to
                    // TopUserInfoActivity inside a Bundle stored under the extra key "userid",
                    // with every other profile field left as an empty string.
                    String strUid = CacheInfoMgr.getURLValueByKey(url,"userid");
                    Bundle bdl = new Bundle();
                    bdl.putString("userid", strUid);
                    bdl.putString("username", "");
                    bdl.putString("score", "");
                    bdl.putString("asknum", "");
                    bdl.putString("grade", "");
                    bdl.putString("answernum", "");
                    bdl.putString("connum", "");
                    bdl.putString("fansnum", "");
                    bdl.putString("imgurl", "");
                    Intent intent = new Intent(WebViewActivity.this, TopUserInfoActivity.class);
                    intent.putExtra("userid", bdl);
                    WebViewActivity.this.startActivity(intent);
                }
                else  return false;

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure replaces the page with the inline error HTML; failed
                // sub-resources such as images leave the page as it is.
                super.onReceivedError(view, request, error);
                String strErrHtml = "<html>" +
                                     "<body>" +
                                       "<h1>Page not found, no network connection or server not found! </h1>" +
                                     "</body>" +
                                    "</html>";

                if (request.isForMainFrame())
                    view.loadData(strErrHtml, "text/html", "UTF-8");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL certificate error cancels the load, so such pages are not displayed.
                handler.cancel();
            }
        });
    }

}
