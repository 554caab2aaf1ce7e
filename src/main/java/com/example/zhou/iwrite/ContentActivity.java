/*
 * Shows one article in a scrolling TextView. The title and subtype come from the launching intent.
 * With a subtype, the page is fetched over HTTP on a worker thread into one cache file, and the
 * result comes back through the handler built in init. Without one, a stored copy is copied into
 * that same cache file and read back at once. Collecting toggles a CacheInfoMgr entry keyed by
 * title, "+" and subtype, and the button label follows that entry. Ads depend on CacheInfoMgr's ad
 * type level, and a read lasting over ten seconds adds one point to the saved score when closing.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class ContentActivity extends AppCompatActivity {

    private String mstr_Title;
    private String mstr_SubType;
    private TextView mtv_title;
    private TextView mtv_htmlView;
    private ImageButton mbtn_back;
    private Button mbtn_store;
    /**
     * Single cache file name shared by download, stored-copy loading and reading, so each shown
     * article overwrites the one before it.
     */
    private String mstr_CacheArtical;
    /**
     * Directory returned by CacheInfoMgr for the cache file; every path in this class is built as
     * this directory plus a file name.
     */
    private String mstr_SystemPath;
    /**
     * Status values carried in the handler message's arg1 and kept as the body view's tag.
     */
    private static int LOAD_FAIL = 0;
    private static int LOAD_OK = 1;
    private Handler mh_ProcMessage;
    /**
     * Set in onCreate and compared in onDestroy to decide whether the read earned a point.
     */
    private long lstartReadTime;
    private BannerView bv;
    private InterstitialAD iad;
    private ViewGroup bannerContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // init must run before showContent: it finds the views and creates mh_ProcMessage, which
        // the download thread started by showContent posts to.
        init();
        showContent();
        lstartReadTime = System.currentTimeMillis();

        CacheInfoMgr.Instance().addReadTimes();
        // Must be assigned before showAdvertisement, because initBanner adds the banner to it, and
        // onDestroy clears it.
        bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
        showAdvertisement();
    }

    private void showAdvertisement(){
        // 广告
        if (CacheInfoMgr.Instance().getAdverseType() >= 2){
            // Ad type 2 or more gets a banner; 3 or more may also get an interstitial below.
            this.initBanner();
            this.bv.loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }

        // 插屏广告隔次显示
        if (CacheInfoMgr.Instance().getAdverseType() >= 3 &&  CacheInfoMgr.Instance().getReadTimes(2) == 0 ){

            // mb_CanReadShowAd is static, so it alternates across every opening that passes the
            // test above, and only every other one loads an interstitial.
            if (CacheInfoMgr.mb_CanReadShowAd){
                showAD();
                CacheInfoMgr.mb_CanReadShowAd = false;
            }
            else{
                CacheInfoMgr.mb_CanReadShowAd = true;
            }

        }

    }
    /**
     * Creates the banner with the app and placement ids from resources and a refresh value of 30,
     * logs its callbacks, and adds it to bannerContainer; the caller must then call loadAD.
     */
    private void initBanner() {
        String strAppId = getResources().getString(R.string.app_ad_id);
        String strBannerAdId = getResources().getString(R.string.banner_ad_id);
        this.bv = new BannerView(this, ADSize.BANNER, strAppId, strBannerAdId);
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(AdError error) {
                Log.i("AD_DEMO", String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(), error.getErrorMsg()));
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        this.bannerContainer.addView(this.bv);
    }
    /**
     * Creates the interstitial lazily and then reuses the same instance for the life of this
     * activity.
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
     * The listener is set before loading, and the ad is shown only from onADReceive, so nothing
     * appears when loading fails.
     */
    private void showAD() {
        getIAD().setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onNoAD(AdError error) {
                Log.i(
                        "AD_DEMO",
                        String.format("LoadInterstitialAd Fail, error code: %d, error msg: %s",
                                error.getErrorCode(), error.getErrorMsg()));
            }

            @Override
            public void onADReceive() {
                Log.i("AD_DEMO", "onADReceive");
                // Uses the field directly, which is safe to read here because getIAD above has
                // already assigned it.
                iad.show();
            }
        });
        // 调用loadAD()来加载广告
        iad.loadAD();
    }
    private void init(){
        mstr_CacheArtical = "myartical.txt";
        // The value is used as a directory: getHtmlFileContent checks it is one, and the download
        // writes into it.
        mstr_SystemPath = CacheInfoMgr.Instance().getSystemDBPath(this,mstr_CacheArtical);

        mtv_htmlView = (TextView)findViewById(R.id.tv_htmlview);
        // A large line limit plus ScrollingMovementMethod lets a long article scroll inside the
        // TextView itself.
        mtv_htmlView.setMaxLines(9999);
        mtv_htmlView.setMovementMethod(new ScrollingMovementMethod() );
        mtv_htmlView.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Integer nstatus = (Integer)mtv_htmlView.getTag();
                if (nstatus != null && nstatus == LOAD_FAIL){
                }
            }
        });

        mbtn_back = (ImageButton)findViewById(R.id.btn_back);
        mbtn_store = (Button)findViewById(R.id.btn_store);
        mtv_title = (TextView)findViewById(R.id.tv_TitleInfo);

        // Grays the button while pressed and clears it on release; returning false leaves the
        // event unconsumed, so normal click handling still runs.
        mbtn_store.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mbtn_store.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_store.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });
        mbtn_back.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mbtn_back.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_back.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // Built on the main thread in onCreate, so handleMessage runs there and may update the
        // views that the worker thread cannot touch.
        mh_ProcMessage = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case R.integer.DNLOAD_ARTICAL_OK:
                        String strText = "作文获取失败，请稍后再试...";
                        // Records LOAD_OK or LOAD_FAIL on the view for the click listener to
                        // check.
                        mtv_htmlView.setTag(msg.arg1);
                        if (msg.arg1 == LOAD_OK){
                            // The cache file is read only on success; otherwise the fixed failure
                            // text is shown.
                            strText = getHtmlFileContent();
                        }
                        mtv_htmlView.setText(strText);
                        break;
                }

            }
        };
    }
    /**
     * Starts with a four-space indent, appends each non-blank line followed by a newline and
     * another indent, and drops blank lines. For example, lines "A", "" and "B" give "    A\n
     * B\n    ". A missing directory is created and a missing file is skipped, and both return only
     * the indent. A read error returns whatever was gathered so far.
     */
    private String getHtmlFileContent(){
        StringBuilder sb = new StringBuilder("    ");
        File dir = new File(mstr_SystemPath);
        if (!dir.exists() || !dir.isDirectory()){
            dir.mkdir();
            return sb.toString();
        }
        // Same path that LoadArticalFromServer writes and showHotStoreArticle copies into.
        String strNewPathName = mstr_SystemPath +"/" +mstr_CacheArtical;
        File filepath = new File(strNewPathName);
        boolean bExists = filepath.exists();
        if (bExists == false)
            return sb.toString();

        InputStream fs = null;
        BufferedReader br = null;
        try {
            fs            = new FileInputStream(filepath);
            br            = new BufferedReader(new InputStreamReader(fs));
            String strText = br.readLine();  //第一行
            while (strText != null){
                if (strText.trim().length() > 0){
                    sb.append(strText).append("\n").append("    ");
                }
                strText = br.readLine();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (br != null)
                    br.close();
                if (fs != null)
                    fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    private void showContent(){
        Intent intent   = getIntent();
        // Both extras are looked up under keys taken from string resources, so the sender must use
        // the same resources.
        mstr_Title      = intent.getStringExtra(getResources().getString(R.string.write_name));
        mstr_SubType    = intent.getStringExtra(getResources().getString(R.string.write_subtype));
        mtv_title.setText(mstr_Title);

        // A non-empty subtype means a server article. The URL is the ip_address resource, then the
        // subtype, "/", the URL-encoded title and ".html". For subtype "x" and title "a b", that
        // is the base followed by "x/a+b.html", since URLEncoder turns a space into "+".
        if (mstr_SubType != null && mstr_SubType.length() > 0){
            try {
                String strUTFCodeTile = URLEncoder.encode(mstr_Title,"UTF-8");
                String strURL = getResources().getString(R.string.ip_address)+mstr_SubType +"/"+strUTFCodeTile +".html";
                LoadArticalFromServer(strURL);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }else{
            // 加载收藏的文章
            showHotStoreArticle();
        }

        // 切换状态
        boolean bisStore = CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title+"+"+mstr_SubType);
        if(bisStore){
            mbtn_store.setText("已收藏");
        }
    }
    private void showHotStoreArticle(){
        String strMainPathName = mstr_SystemPath +"/" +mstr_CacheArtical;
        String strStoreFileName = mstr_Title + ".txt";
        StringBuilder sb = new StringBuilder(mstr_SystemPath);
        sb.append("/").append(getResources().getString(R.string.store_path)).append("/").append(strStoreFileName);
        String strStoreFilePath = sb.toString();

        File srcfile  = new File(strStoreFilePath);
        File destfile = new File(strMainPathName);
        // The target is created first because the copy below runs only when both files exist.
        if (destfile.exists() == false) {
            if (destfile.getParentFile().exists() == false) {
                destfile.getParentFile().mkdirs();
            }
            try {
                destfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the stored copy is absent, nothing is copied and the read below shows what the cache
        // file already holds.
        if (srcfile.exists() && destfile.exists()){
            CacheInfoMgr.copyFile(srcfile, destfile);
        }
        String strText = getHtmlFileContent();
        mtv_htmlView.setText(strText);

    }
    private void LoadArticalFromServer(final String strURL){
        // Returns without sending a message, so the body view keeps its initial text.
        if (mstr_CacheArtical == null || mstr_CacheArtical.length() == 0)
            return;

        new Thread() {

            @Override
            public void run() {

                int bDnLoadOK = LOAD_OK;
                // Worker thread: both timeouts are 10 seconds, and the cache file is created
                // before the request so later writes and reads have a target.
                File file = new File(mstr_SystemPath, mstr_CacheArtical);
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(10, TimeUnit.SECONDS);
                clientbuilder.readTimeout(10, TimeUnit.SECONDS);

                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strURL).build();
                Call call = client.newCall(request);
                try {
                    if (!file.exists()) {
                        if (file.getParentFile().exists() == false) {
                            file.getParentFile().mkdirs();
                        }
                        file.createNewFile();
                    }

                    Response response = call.execute();

                    if (response.isSuccessful()) {

                        String strText = response.body().string();
                        // FileWriter truncates the file, so a successful download fully replaces
                        // the previous article; try-with-resources closes it.
                        try (FileWriter fileWriter = new FileWriter(file)) {
                            fileWriter.write(strText);
                            fileWriter.flush();
                        }
                    }
                    else{
                        // On a non-success code the response is closed here. On success, reading
                        // the body with string() consumes and closes it.
                        response.close();
                        bDnLoadOK = LOAD_FAIL;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bDnLoadOK = LOAD_FAIL;
                }
                // The message is always sent, after any write has finished, so the handler's read
                // on the main thread sees the complete file.
                Message msg = mh_ProcMessage.obtainMessage();
                msg.what = R.integer.DNLOAD_ARTICAL_OK;
                msg.arg1 = bDnLoadOK;
                mh_ProcMessage.sendMessage(msg);
            }

        }.start();

    }
    public void onClick_back(View view_btnback){

        // 退出
        finish();
    }
    /**
     * Flips the stored state, then asks the store again rather than assuming the flip worked, so
     * the label matches what is actually saved.
     */
    public void onClick_store(View view_btnstore){

        if (mstr_Title.isEmpty() == false){

            // Key is title, "+" and subtype; for a stored article opened without a subtype, Java
            // concatenation gives the text "null" after the "+".
            boolean bisStore = CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title+"+"+mstr_SubType);
            if(bisStore == false){
                CacheInfoMgr.Instance().addStoreArticaltoDB(this,mstr_Title+"+"+mstr_SubType);
            }
            else{
                CacheInfoMgr.Instance().removeStoreArticalfromDB(this,mstr_Title+"+"+mstr_SubType);
            }
            boolean bRet = CacheInfoMgr.Instance().isStoreArticalValidinDB(this,mstr_Title+"+"+mstr_SubType);
            if (bRet)
                mbtn_store.setText("已收藏");
            else
                mbtn_store.setText("收藏");
        }
    }
    @Override
    protected void onDestroy() {
        // Removes and destroys the banner before the read-time check.
        bannerContainer.removeAllViews();
        if (this.bv != null){
            this.bv.destroy();
            this.bv = null;
        }
        long curtime = System.currentTimeMillis();
        // Only reads longer than 10000 ms earn a point. For example, a page open for 12 seconds
        // with a saved net name raises a score of 5 to 6.
        if (curtime-lstartReadTime > 10000L){
            String strCfgFile = getResources().getString(R.string.config_file);
            SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
            String strNetNameKey = getResources().getString(R.string.net_name);
            String strNetName = preferences.getString(strNetNameKey,null);
            if (strNetName != null && strNetName.length() > 0){
                String strScoreKey = getResources().getString(R.string.user_score_key);
                int nUserScore = preferences.getInt(strScoreKey,0);
                // A missing score starts from the default 0; commit writes synchronously before
                // the toast.
                nUserScore++;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(strScoreKey,nUserScore);
                editor.commit();

                String strTip = "  阅读获得 1 个积分  ";
                ToastUtil toastUtil = new ToastUtil();
                toastUtil.Short(this, strTip).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
            }

        }

        super.onDestroy();
    }
    /**
     * Uses reflection on WebViewFactory. If no provider instance is cached, it gets the provider
     * class through getProviderClass above API 22 or getFactoryClass on API 22, and returns below
     * that. It then builds the provider with a new WebViewDelegate from its private constructor
     * and stores it in the static field. Any Throwable is printed and swallowed.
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
            Class<?> providerClass = (Class<?>)getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // The field is static, so Field.set ignores its first argument.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
