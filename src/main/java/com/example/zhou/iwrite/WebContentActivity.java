/*
 * Shows one article whose title and URL arrive in the launching Intent. A background thread
 * downloads the text with OkHttp into a single cache file, then posts a status message to a
 * main-thread Handler, which reads the file back and fills the text view. The store button toggles
 * a favourite entry kept by CacheInfoMgr under the key title + "+" + subtype, and copies the
 * cached file into a store folder when the entry is newly added. Banner and interstitial ads
 * depend on CacheInfoMgr's ad type. Closing the page after more than ten seconds adds reading
 * score to SharedPreferences. onCreate must run init, create the Handler and only then call
 * showContent, because the download thread posts through that Handler.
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

public class WebContentActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in showContent; the launching code has to put the title and link
     * under these same strings.
     */
    private final static String TITLE = "TITLE";
    private final static String LINK = "LINK";
    /**
     * Status codes the download thread puts in msg.arg1; the Handler also stores the code as the
     * text view's tag.
     */
    private static int LOAD_FAIL = 0;
    private static int LOAD_OK = 1;
    /**
     * Built on the main thread in onCreate, so handleMessage runs there and may touch views even
     * though the message comes from the download thread.
     */
    private Handler mh_ProcMessage;

    private String mstr_Title;
    private String mstr_SubType;
    /**
     * One file name shared by every article: each download overwrites it, and doStoreArticle
     * copies from it.
     */
    private String mstr_CacheArtical;
    private String mstr_SystemPath;
    private TextView mtv_htmlView;
    private TextView mtv_title;
    private ImageButton mbtn_back;
    private Button mbtn_store;

    private ViewGroup bannerContainer;
    /**
     * Set in onCreate; onDestroy subtracts it from the current time to decide whether this read
     * earns score.
     */
    private long lstartReadTime;
    private BannerView bv;
    private InterstitialAD iad;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_content);
        init();
        mh_ProcMessage = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case R.integer.DNLOAD_ARTICAL_OK: {
                        String strText = "作文获取失败，请稍后再试...";
                        // The tag records whether the last load failed, so the click listener on
                        // this view can check it later.
                        mtv_htmlView.setTag(msg.arg1);
                        if (msg.arg1 == LOAD_OK) {
                            // The file is read only after the thread has finished writing it,
                            // since the message is sent after the writer is closed.
                            strText = getHtmlFileContent();
                        }
                        mtv_htmlView.setText(strText);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        showContent();

        lstartReadTime = System.currentTimeMillis();

        /*每阅读一次计算一次*/
        CacheInfoMgr.Instance().addReadTimes();

        /* 添加Banner广告 */
        bannerContainer = (ViewGroup)this.findViewById(R.id.bannerContainer);

        // bannerContainer must be looked up first, because initBanner adds the banner view into
        // it.
        showAdvertisement();
    }


    /**
     * Ad type 2 or more loads a banner; 3 or more may also show an interstitial. When
     * getReadTimes(2) returns 0, this method flips the static flag: if it was true the
     * interstitial is shown and the flag cleared, otherwise the flag is only set. So two such
     * reads in a row show the ad once.
     */
    private void showAdvertisement() {
        if (CacheInfoMgr.Instance().getAdverseType() >= 2) {
            this.initBanner();
            this.bv.loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }

        if (CacheInfoMgr.Instance().getAdverseType() >= 3) {
            /*根据策略，满足一定的场景*/
            if(CacheInfoMgr.Instance().getReadTimes(2)==0){
                if (CacheInfoMgr.mb_CanReadShowAd) {
                    this.showAD();
                    CacheInfoMgr.mb_CanReadShowAd = false;
                } else {
                    CacheInfoMgr.mb_CanReadShowAd = true;
                }
            }
        }
    }
    /**
     * App and slot ids come from string resources; the listener only logs, and the view is added
     * to bannerContainer, where onDestroy removes it again.
     */
    private void initBanner() {

        String strAppId = this.getResources().getString(R.string.app_ad_id);
        String strBannerAdId = this.getResources().getString(R.string.banner_ad_id);

        this.bv = new BannerView(this, ADSize.BANNER, strAppId, strBannerAdId);

        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(AdError error) {
                Log.i("AD_DEMO", String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(),
                        error.getErrorMsg()));
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });

        bannerContainer.addView(bv);
    }

    /**
     * Creates the interstitial on first use and reuses the same instance afterwards.
     */
    private InterstitialAD getIAD() {
        if (iad == null) {
            String strAppId = this.getResources().getString(R.string.app_ad_id);
            String strInsertAdId = this.getResources().getString(R.string.insert_ad_id);
            this.iad = new InterstitialAD(this, strAppId, strInsertAdId);
        }
        return iad;
    }

    /**
     * A fresh listener is set on each call; loadAD returns at once and the ad is shown later, from
     * onADReceive, once the SDK has delivered it.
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
                iad.show();
            }
        });
        iad.loadAD();
    }

    private void init() {
        //cache型文章
        mstr_CacheArtical = "myartical.txt";
        mstr_SystemPath = CacheInfoMgr.Instance().getSystemDBPath(this, mstr_CacheArtical);
        mtv_htmlView = (TextView) findViewById(R.id.tv_htmlview);
        // A very large line limit plus ScrollingMovementMethod lets the TextView scroll long
        // articles by itself, without a ScrollView.
        mtv_htmlView.setMaxLines(9999);
        mtv_htmlView.setMovementMethod(new ScrollingMovementMethod());
        mtv_htmlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer tag = (Integer) mtv_htmlView.getTag();
                if (tag != null && tag.intValue() == LOAD_FAIL) {
                }
            }
        });

        mbtn_back = (ImageButton) findViewById(R.id.btn_back);
        mbtn_store = (Button) findViewById(R.id.btn_store);
        mtv_title = (TextView) findViewById(R.id.tv_TitleInfo);

        // Press feedback: light grey on down, transparent on up. Returning false leaves the event
        // unconsumed, so normal click handling still runs.
        mbtn_store.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mbtn_store.setBackgroundColor(Color.LTGRAY);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mbtn_store.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    }
                }
                return false;
            }
        });

        mbtn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mbtn_back.setBackgroundColor(Color.LTGRAY);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mbtn_back.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    }
                }
                return false;
            }
        });


    }

    /**
     * Reads the cache file line by line, drops blank lines and indents each paragraph with four
     * spaces. For a file "A", "", "B", sb goes "    " → "    A\n    " → (blank skipped) → "    A\n
     * B\n    ". If the directory is missing, it is created and only the four spaces come back.
     */
    private String getHtmlFileContent() {
        StringBuilder sb = new StringBuilder("    ");
        File dir = new File(mstr_SystemPath);
        if (dir.exists() && dir.isDirectory()) {
            String strNewPathName = mstr_SystemPath + "/" + mstr_CacheArtical;
            File filepath = new File(strNewPathName);

            // A missing file gives just the indent, so the view shows blank text rather than the
            // failure message.
            if (!filepath.exists()) return sb.toString();
            FileInputStream is = null;
            BufferedReader br = null;
            try {
                is = new FileInputStream(filepath);
                br = new BufferedReader(new InputStreamReader(is));
                String strText = br.readLine();
                while (strText != null) {
                    if (strText.trim().length() > 0)
                        sb.append(strText).append("\n").append("    ");
                    strText = br.readLine();
                }
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            } finally {
                try {
                    // Both streams are closed in finally, so the file handle is released even when
                    // reading throws.
                    br.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            dir.mkdir();
        }
        return sb.toString();
    }

    /**
     * The subtype is always empty here, so the store key is the title followed by "+". The
     * download starts first; the store label is then set from the database without waiting for it.
     */
    private void showContent() {
        Intent intent = getIntent();
        mstr_Title = intent.getStringExtra(TITLE);
        mstr_SubType = "";

        String strURL = intent.getStringExtra(LINK);

        mtv_title.setText(mstr_Title);

        try {
            URLEncoder.encode(mstr_Title, "UTF-8");
            LoadArticalFromServer(strURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The key must be built exactly as in onClick_store, or the label and the toggle would
        // check different entries.
        boolean bisStore = CacheInfoMgr.Instance().isStoreArticalValidinDB(this, mstr_Title + "+" + mstr_SubType);
        if (bisStore) {
            mbtn_store.setText("已收藏");
        }

    }

    /**
     * The request runs on a new thread because call.execute blocks. Connect and read timeouts are
     * 10 seconds each, and every path past the guard ends by sending exactly one message.
     */
    private void LoadArticalFromServer(final String strURL) {

        // With no cache name, no thread starts and no message is sent, so the view keeps its
        // layout text.
        if (mstr_CacheArtical == null || mstr_CacheArtical.length() == 0) return;

        new Thread() {
            @Override
            public void run() {
                int bDnLoadOK = LOAD_OK;
                File file = new File(mstr_SystemPath, mstr_CacheArtical);

                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(10, TimeUnit.SECONDS);
                clientbuilder.readTimeout(10, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strURL).build();
                Call call = client.newCall(request);

                try {
                    // The file and its parent directories are created before the request, so a
                    // failed download still leaves an existing, possibly empty or older, file.
                    if (!file.exists()) {
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        file.createNewFile();
                    }
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory; the "<br>" replacement then
                        // turns line breaks into CRLF, which readLine in getHtmlFileContent splits
                        // on.
                        String strText = response.body().string();

                        /*<br>替换为换行*/
                        strText = strText.replace("<br>", "\r\n");
                        // FileWriter truncates the file, so the previous article's text is fully
                        // replaced; try-with-resources closes it even if write throws.
                        try (FileWriter fileWriter = new FileWriter(file)) {
                            fileWriter.write(strText);
                            fileWriter.flush();
                        }
                    } else {
                        // Any non-2xx status counts as a failure, just like an IOException from
                        // the network or file creation.
                        response.close();
                        bDnLoadOK = LOAD_FAIL;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bDnLoadOK = LOAD_FAIL;
                }
                // Sent on success and failure alike, so the UI always leaves its initial state.
                Message msg = mh_ProcMessage.obtainMessage();
                msg.what = R.integer.DNLOAD_ARTICAL_OK;
                msg.arg1 = bDnLoadOK;
                mh_ProcMessage.sendMessage(msg);
            }
        }.start();
    }

    public void onClick_back(View view) {
        this.finish();
    }

    /**
     * bisStore holds the state before the toggle. The label is set from a fresh query, so it
     * follows what the database actually holds after the add or remove.
     */
    public void onClick_store(View view) {
        if (!mstr_Title.isEmpty()) {
            boolean bisStore = CacheInfoMgr.Instance().isStoreArticalValidinDB(this, mstr_Title + "+" + mstr_SubType);
            if (!bisStore) {
                CacheInfoMgr.Instance().addStoreArticaltoDB(this, mstr_Title + "+" + mstr_SubType);
            } else {
                CacheInfoMgr.Instance().removeStoreArticalfromDB(this, mstr_Title + "+" + mstr_SubType);
            }

            if (CacheInfoMgr.Instance().isStoreArticalValidinDB(this, mstr_Title + "+" + mstr_SubType)) {
                mbtn_store.setText("已收藏");
            } else {
                mbtn_store.setText("收藏");
            }
            // Only an article that was just stored gets its text copied into the store folder.
            if (!bisStore)
                this.doStoreArticle();
        }
    }

    /**
     * Copies the cache file to <system path>/<store_path>/<title>.txt. Because the title comes
     * from the Intent, the canonical path of the destination must lie inside the store directory.
     * A title such as "../x" resolves to <system path>/x.txt, fails the prefix test, and nothing
     * is copied.
     */
    private void doStoreArticle() {
        String strSrcPathName = mstr_SystemPath + "/" + mstr_CacheArtical;

        String strStoreFileName = mstr_Title + ".txt";
        StringBuilder sb = new StringBuilder(mstr_SystemPath);
        sb.append("/").append(getResources().getString(R.string.store_path)).append("/").append(strStoreFileName);
        String strStoreFilePath = sb.toString();
        File destfile = new File(strStoreFilePath);
        File srcfile = new File(strSrcPathName);

        File storedir = new File(mstr_SystemPath + "/" + getResources().getString(R.string.store_path));
        try {
            String strStoreDir = storedir.getCanonicalPath();
            // The trailing separator keeps the prefix test from matching a sibling directory whose
            // name only begins with the store folder's name.
            if (!strStoreDir.endsWith(File.separator)) {
                strStoreDir = strStoreDir + File.separator;
            }
            if (!destfile.getCanonicalPath().startsWith(strStoreDir)) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Copying is skipped if either path cannot be resolved.
            return;
        }

        // The destination is created empty first; the copy runs only if both files exist
        // afterwards.
        if (!destfile.exists()) {
            if (!destfile.getParentFile().exists()) {
                destfile.getParentFile().mkdirs();
            }
            try {
                destfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (srcfile.exists() && destfile.exists()) {
            CacheInfoMgr.copyFile(srcfile, destfile);
        }
    }

    /**
     * Destroys the banner and then awards score. The score rule needs more than 10,000 ms since
     * onCreate and a non-empty saved net name: opening at 0 and closing at 12,000 ms adds
     * CacheInfoMgr.ONE_READ_SCORE to the stored value (default 0). commit writes the value
     * synchronously.
     */
    @Override
    protected void onDestroy() {
        this.bannerContainer.removeAllViews();
        if (this.bv != null) {
            this.bv.destroy();
            this.bv = null;
        }
        /* 计算积分*/
        long curtime = System.currentTimeMillis();
        if((curtime-this.lstartReadTime)>(1000*10)){
            String strCfgFile = this.getResources().getString(R.string.config_file);
            SharedPreferences preferences = this.getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
            String strNetNameKey = this.getResources().getString(R.string.net_name);
            String strNetName = preferences.getString(strNetNameKey, null);
            if(strNetName!=null&&strNetName.length()>0){
                String strScoreKey = this.getResources().getString(R.string.user_score_key);
                int score = preferences.getInt(strScoreKey,0);
                score += CacheInfoMgr.ONE_READ_SCORE;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(strScoreKey,score);
                editor.commit();

                String strTip = "  阅读获得 1 个积分  ";
                ToastUtil toastUtil = new ToastUtil();
                toastUtil.Short(this, strTip).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
            }
        }

        super.onDestroy();
    }

    /**
     * Uses reflection on WebViewFactory. If no provider instance exists yet, it fetches the
     * provider class through getProviderClass above API 22, or getFactoryClass on API 22, and
     * returns early below that. It then builds the provider with a new WebViewDelegate and stores
     * it in the static field; since the field is static, the first argument of set is ignored. Any
     * Throwable is caught and printed.
     */
    public static void hookWebView(){
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass=Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if(sProviderInstance !=null){
                Log.d("hookWebView","sProviderInstance isn't null");
                return;
            }
            Method getProviderClassMethod;
            if(sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            }else if(sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1){
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            }else{
                Log.i("hookWebView","Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> providerClass = (Class<?>)getProviderClassMethod.invoke(factoryClass);

            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if(providerConstructor != null){
                providerConstructor.setAccessible(true);
                Constructor<?>  declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                Object newProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}",newProviderInstance.toString());
                field.set("sProviderInstance",newProviderInstance);
            }
            Log.d("hookWebView","Hook done!");
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
}
