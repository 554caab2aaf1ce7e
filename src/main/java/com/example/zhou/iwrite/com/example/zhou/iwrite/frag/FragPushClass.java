/*
 * Shows a paged list of new writings fetched over HTTP, with a WebView overlay that plays a local
 * loading page while a page is fetched, and buttons that switch the parent ViewPager or open
 * search. Each fetch runs on a worker thread and posts its reply to a main-thread Handler, tagged
 * with the refresh count at request time. The Handler parses the reply text into list rows and
 * drops any reply from before the last pull-to-refresh. Stopping at the footer asks for the next
 * page until the server marks the end. onViewCreated builds the Handler first, then the views,
 * then requests page 1.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.MainActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.SearchActivity;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;
import com.example.zhou.iwrite.WebContentActivity;
import com.example.zhou.iwrite.WebViewActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragPushClass extends Fragment implements View.OnClickListener {
    /**
     * Message codes for worker-thread replies, one for a successful body and one for any failure.
     */
    private static final int MSG_LOAD_NOK = 4041;
    private static final int MSG_LOAD_OK  = 4040;
    /**
     * Separator between records in the server's reply text.
     */
    final static  String WRITE_FLIT_KEY="<br>";
    /**
     * Intent extra keys, used for both WebContentActivity and WebViewActivity.
     */
    private static final String LINK = "LINK";
    private static final String TITLE="TITLE";
    /**
     * Page number of the latest request. It starts at 1, is raised before each scroll load and is
     * put back by one on failure.
     */
    private int             mi_curPage;

    private ArrayList<Map<String,String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter;
    /**
     * Cleared when a reply carries endtag "1", which stops further scroll loads; reset by init_UI
     * and reload_Content.
     */
    private boolean mb_LoadResume=true;
    private boolean mb_Loading;     // a page request is on its way
    private int mi_reloadTimes;     // refreshes so far; a reply carries the count it was asked under

    private ViewPager mvp_ParentPager;
    private VpSwipeRefreshLayout swipe_layout;
    private ProgressBar push_load_gress;
    private Button btn_pushact_search,btn_wenku,btn_push_ask,btn_push_talk,btn_push_user;
    private TextView tv_wenku, tv_ask, tv_talk,tv_user;
    private ListView lv_push_article;
    private FrameLayout push_web_container;
    private WebView   wv_showInfo;
    private View 	   footerView;
    /**
     * Counts navigations inside the overlay WebView to URLs other than the new-write page;
     * NeedInterActionWeb reads and raises it.
     */
    private int		  mi_otherurltimes;
    private Handler msgHandler;

    /**
     * Without this call the four navigation buttons do nothing, because onClick checks for null.
     */
    public void setParentViewPager(ViewPager vp){
        mvp_ParentPager = vp;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No parent is passed, so the view is returned unattached and the fragment places it.
        return inflater.inflate(R.layout.activity_push_article, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mi_otherurltimes = 0;
        // Created on the main thread, so this Handler runs handleMessage there and may touch
        // views; the worker thread only posts to it.
        msgHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A reply to a request made before the last refresh belongs to the old list.
                if(msg.arg1 != mi_reloadTimes)
                    return;
                // Cleared for either outcome, so the scroll listener may ask for another page.
                mb_Loading = false;
                switch(msg.what){
                    case MSG_LOAD_OK: {
                        // obj holds the trimmed response body set by DownLoad_Link_String.
                        String strData = (String)msg.obj;
                        showNewWriteList(strData);
                        if(footerView != null){
                            // mb_LoadResume was just updated by showNewWriteList, so the footer
                            // reads "no more" after the last page and "swipe up to load more"
                            // otherwise.
                            if(!mb_LoadResume) {
                                TextView text = (TextView) footerView.findViewById(R.id.tv_footer);
                                text.setText("》》 没有更多了 《《");
                            }else {
                                TextView text = (TextView) footerView.findViewById(R.id.tv_footer);
                                text.setText("》》 上滑加载更多 《《");
                            }
                        }
                        // Both the pull-to-refresh spinner and the loading overlay are stopped,
                        // whichever of them started this request.
                        swipe_layout.setRefreshing(false);
                        endLoad();
                    }
                    break;
                    case MSG_LOAD_NOK: {
                        // The failed page is asked for again at the next stop at the footer.
                        if(mi_curPage > 1)
                            mi_curPage--;
                        swipe_layout.setRefreshing(false);
                        endLoad();
                        // The fragment may have been detached while the request ran, so the "data
                        // read failed" toast needs an activity.
                        if(getActivity() != null)
                            Toast.makeText(getActivity(),"数据读取失败！",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        };
        init_UI(view);
        load_Content();
    }

    private void init_UI(View view){
        swipe_layout=(VpSwipeRefreshLayout)view.findViewById(R.id.swipe_layout);
        // Page counter and end flag start fresh each time the view is built.
        mi_curPage = 1;
        mb_LoadResume = true;
        lv_push_article=(ListView)view.findViewById(R.id.lv_push_article);
        push_load_gress=(ProgressBar)view.findViewById(R.id.push_load_gress);
        btn_pushact_search=(Button)view.findViewById(R.id.btn_pushact_search);
        btn_wenku=(Button)view.findViewById(R.id.btn_wenku);
        btn_push_ask=(Button)view.findViewById(R.id.btn_push_ask);
        btn_push_talk=(Button)view.findViewById(R.id.btn_push_talk);
        btn_push_user=(Button)view.findViewById(R.id.btn_push_user);
        tv_wenku=(TextView)view.findViewById(R.id.tv_wenku);
        tv_ask=(TextView)view.findViewById(R.id.tv_ask);
        tv_talk=(TextView)view.findViewById(R.id.tv_talk);
        tv_user=(TextView)view.findViewById(R.id.tv_user);
        push_web_container=(FrameLayout)view.findViewById(R.id.push_load_container);
        btn_pushact_search.setOnClickListener(this);
        btn_wenku.setOnClickListener(this);
        btn_push_ask.setOnClickListener(this);
        btn_push_talk.setOnClickListener(this);
        btn_push_user.setOnClickListener(this);
        // A pull-down refresh clears the list and fetches page 1 again.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload_Content();
            }
        });
        // The label turns red while pressed and gray on release; returning false lets the button
        // still get its click.
        btn_wenku.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        tv_wenku.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        tv_wenku.setTextColor(Color.GRAY);
                        break;
                }
                return false;
            }
        });
        btn_push_ask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        tv_ask.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        tv_ask.setTextColor(Color.GRAY);
                        break;
                }
                return false;
            }
        });
        btn_push_talk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        tv_talk.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        tv_talk.setTextColor(Color.GRAY);
                        break;
                }
                return false;
            }
        });
        btn_push_user.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        tv_user.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        tv_user.setTextColor(Color.GRAY);
                        break;
                }
                return false;
            }
        });
        lv_push_article.setOnScrollListener(new ScrollLister());
        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row has no data map, so a tap on it returns here.
                Map<String,String> mpItem = (Map<String,String>)lv_push_article.getItemAtPosition(position);
                if (mpItem == null) return;
                // filelink is a path relative to the server address held in resources.
                String strFileLink = getResources().getString(R.string.ip_address)+mpItem.get("filelink");
                Intent intent=new Intent(getActivity(),WebContentActivity.class);
                intent.putExtra(LINK,strFileLink);
                intent.putExtra(TITLE,mpItem.get("title"));
                startActivity(intent);
            }
        });
        // The footer is added before setAdapter because older ListView versions accept footers
        // only before an adapter is set.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter,null,false);
        lv_push_article.addFooterView(footerView);

        mlst_LoadData=new ArrayList<>();
        // The four keys bind by order to the four TextViews, so filelink is shown in tv_subtype.
        ma_loadAdapter=new SimpleAdapter(getActivity(),mlst_LoadData,R.layout.datalist_view,
                new String[]{"title","maintype","filelink","wordnum"},
                new int[]{R.id.tv_Name,R.id.tv_maintyppe,R.id.tv_subtype,R.id.tv_wordnum});
        lv_push_article.setAdapter(ma_loadAdapter);
        // Runs last because it needs push_web_container, which is found above.
        createHTMLView();
    }
    /**
     * Appends one row per record and refreshes the adapter; empty or null text adds nothing and
     * leaves the end flag as it was.
     */
    private void showNewWriteList(String strDataInfo){
        if(strDataInfo==null || strDataInfo.length() <= 0)
            return ;
        // endtag is read from the whole reply, not from a single record.
        String strEndTag = CacheInfoMgr.getValueByKey(strDataInfo,"endtag");
        if(strEndTag.equals("1"))
            mb_LoadResume = false;

        HashMap<String,String> mpData;
        String oneWriteInfo;
        int    iOneWrite = strDataInfo.indexOf(WRITE_FLIT_KEY);
        // For "r1<br>r2<br>" the loop makes rows from r1 and r2 and stops with an empty remainder.
        // Text after the last separator never becomes a row.
        while (iOneWrite >= 0 && strDataInfo.length() > 0) {
            oneWriteInfo = strDataInfo.substring(0, iOneWrite);
            strDataInfo = strDataInfo.substring(iOneWrite+ WRITE_FLIT_KEY.length());
            mpData = new HashMap<>();
            String strTitle = CacheInfoMgr.getValueByKey(oneWriteInfo,"title");
            mpData.put("title", strTitle);
            String strMaintype= CacheInfoMgr.getValueByKey(oneWriteInfo,"maintype");
            mpData.put("maintype", strMaintype);
            String strFileLink = CacheInfoMgr.getValueByKey(oneWriteInfo,"filelink");
            mpData.put("filelink", strFileLink);
            String strWordNum = CacheInfoMgr.getValueByKey(oneWriteInfo,"wordnum");
            // The word count is shown with a "word count:" label in front.
            mpData.put("wordnum", "字数："+strWordNum);
            mlst_LoadData.add(mpData);
            iOneWrite = strDataInfo.indexOf(WRITE_FLIT_KEY);
        }
        ma_loadAdapter.notifyDataSetChanged();
    }
    /**
     * Restarts at page 1 and empties the list before fetching.
     */
    private void reload_Content(){
        // The counter is raised before the list is cleared, so replies already on their way carry
        // the old count and are ignored by the Handler.
        mi_curPage=1;
        mb_LoadResume = true;
        mi_reloadTimes++;
        mlst_LoadData.clear();
        ma_loadAdapter.notifyDataSetChanged();
        // For page 1 this builds the list URL followed by "?page=1".
        StringBuilder sb = new StringBuilder(getResources().getString(R.string.get_new_writelist_asp));
        sb.append("?page=").append(mi_curPage);
        DownLoad_Link_String(sb.toString());
    }

    /**************************************显示界面*************************************************/
    private void load_Content(){
        // Shows the overlay, then requests mi_curPage. Callers set the page first: 1 at start, one
        // higher from the scroll listener.
        startLoad();
        StringBuilder sb = new StringBuilder(getResources().getString(R.string.get_new_writelist_asp));
        sb.append("?page=").append(mi_curPage);
        DownLoad_Link_String(sb.toString());
    }
    private  void  showNewWriteWeb(){
        String strUrl = getResources().getString(R.string.new_write_asp);
        if(wv_showInfo != null)
            wv_showInfo.loadUrl(strUrl);
    }
    /**
     * Does nothing when the WebView could not be made, since the container is then GONE.
     */
    private void startLoad(){
        if(wv_showInfo != null) {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            push_web_container.setVisibility(View.VISIBLE);
        }
    }
    private void endLoad(){
        if(wv_showInfo != null) {
            // Hides the overlay and points the WebView away from the loading page.
            push_web_container.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }
    @Override
    public void onClick(View v) {
        // The four tab buttons move the parent pager to the matching page; search opens its own
        // activity.
        switch (v.getId()){
            case R.id.btn_pushact_search:{
                Intent intent=new Intent(getActivity(),SearchActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.btn_wenku:{
                if(mvp_ParentPager != null)
                    mvp_ParentPager.setCurrentItem(MainActivity.PAGE_ITEM_WENKU);
            }
            break;
            case R.id.btn_push_ask:{
                if(mvp_ParentPager != null)
                    mvp_ParentPager.setCurrentItem(MainActivity.PAGE_ITEM_ASK);
            }
            break;
            case R.id.btn_push_talk:{
                if(mvp_ParentPager != null)
                    mvp_ParentPager.setCurrentItem(MainActivity.PAGE_ITEM_TALK);
            }
            break;
            case R.id.btn_push_user:{
                if(mvp_ParentPager != null)
                    mvp_ParentPager.setCurrentItem(MainActivity.PAGE_ITEM_USER);
            }
            break;
        }
    }
    /**
     * Fetches the URL off the main thread and reports to msgHandler with MSG_LOAD_OK and the body,
     * or with MSG_LOAD_NOK.
     */
    private void DownLoad_Link_String(final String strUrl){
        // Read on the calling thread before the worker starts, so the reply carries the refresh
        // count that was current when it was asked for.
        final int iReloadTimes = mi_reloadTimes;
        mb_Loading = true;
        new Thread(){
            @Override
            public void run() {
                // A new client is built for each request, with 15-second connect and read
                // timeouts.
                OkHttpClient.Builder clientbuilder=new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=clientbuilder.build();
                Request request=new Request.Builder().get().url(strUrl).build();
                Call call=client.newCall(request);
                try{
                    Response response=call.execute();
                    if(response.isSuccessful()){
                        Message msg= msgHandler.obtainMessage();
                        msg.what=MSG_LOAD_OK;
                        msg.arg1=iReloadTimes;
                        // The body is read on the worker thread; string() reads it fully and
                        // closes it.
                        String result=response.body().string().trim();
                        msg.obj=result;
                        msgHandler.sendMessage(msg);
                    }
                    else{
                        // For a non-2xx status the response is closed without reading its body,
                        // and the request counts as failed.
                        response.close();
                        msgHandler.obtainMessage(MSG_LOAD_NOK, iReloadTimes, 0).sendToTarget();
                    }
                }catch (IOException e){
                    // Network errors and timeouts end up as MSG_LOAD_NOK too, so mb_Loading is
                    // always cleared.
                    e.printStackTrace();
                    msgHandler.obtainMessage(MSG_LOAD_NOK, iReloadTimes, 0).sendToTarget();
                }
            }
        }.start();
    }
    private String getTitleInfo(){
        return getResources().getString(R.string.new_write_name);
    }
    /**
     * Decides whether a URL opens in WebViewActivity. The new-write page never does. For other
     * URLs the first one stays in the overlay (counter 0 gives false and becomes 1), and each
     * later one opens the activity (counter 1 gives true and becomes 2).
     */
    private boolean NeedInterActionWeb(String url){
        boolean isNeed = true;
        String strNewWriteUrl = getResources().getString(R.string.new_write_asp);
        if(url.contains(strNewWriteUrl)){
            isNeed = false;
        }
        else{
            if(mi_otherurltimes <= 0)
                isNeed = false;
            mi_otherurltimes++;
        }
        return isNeed;
    }
    private  void ProcInterActionWeb(WebView view,String url){
        // The activity gets the URL and the new-write title from resources.
        Intent intent=new Intent(getActivity(),WebViewActivity.class);
        intent.putExtra(LINK,url);
        intent.putExtra(TITLE,getTitleInfo());
        startActivity(intent);
    }
    private void createHTMLView(){
        // The overlay WebView exists only if CanWebViewHook returns true.
        if(CanWebViewHook()) {
            wv_showInfo = new WebView(getActivity());
            push_web_container.addView(wv_showInfo);
            // addView has already given the WebView default FrameLayout params, so getLayoutParams
            // is not null here.
            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);
            // The list behind the overlay stays visible.
            wv_showInfo.setBackgroundColor(Color.TRANSPARENT);
            initWebViewSettings();
        }
        else{
            // Without a WebView the container is taken out of the layout; startLoad and endLoad
            // then do nothing.
            wv_showInfo = null;
            push_web_container.setVisibility(View.GONE);
        }
    }
    /**
     * Returns false only when hookWebView lets an exception out.
     */
    private boolean CanWebViewHook(){
        boolean result = true;
        try {
            hookWebView();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    /**
     * Fills WebViewFactory's static provider field by reflection while it is still empty.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory"); // 获取WebViewFactory
            Field sProviderInstanceField = factoryClass.getDeclaredField("sProviderInstance");  // 获取WebViewFactory的成员 指示当前WebViewFactory实现的静态变量
            sProviderInstanceField.setAccessible(true);
            Object sProviderInstance = sProviderInstanceField.get(null);

            // A provider already in place is left as it is.
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }
            Method getProviderClassMethod;
            // The hidden method that names the provider class differs by level: getProviderClass
            // above API 22, getFactoryClass at API 22, and below that nothing is done.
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
            // The provider is built through its constructor that takes a WebViewDelegate, and the
            // delegate comes from its hidden no-arg constructor.
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                Object webViewDelegate = declaredConstructor.newInstance();
                Object providerInstance = providerConstructor.newInstance(webViewDelegate);
                Log.d("sProviderInstance:{}", providerInstance.toString());
                // For a static field, Field.set ignores its first argument and writes the
                // class-level value.
                sProviderInstanceField.set("sProviderInstance", providerInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    private void initWebViewSettings() {
        final WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);
        // Pages are always fetched from the network, never from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true); //支持js
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0以上开启混合模式加载
            // From API 21 on, mixed http/https content loads in compatibility mode.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading the URL itself.
                if (NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view,url);
                    return true;
                }
                return false;
            }
            @Override
            public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error)  {
                super.onReceivedError( view, request, error);
                String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                // Only a main-frame failure replaces the page with the error HTML; failed
                // subresources are left alone.
                if (request.isForMainFrame())
                    view.loadData(strErrHtml, "text/html", "UTF-8");
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load.
                handler.cancel();
            }
        });
        wv_showInfo.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The progress bar shows while a page loads and hides when it reaches 100.
                if (newProgress >= 100) {
                    push_load_gress.setVisibility(View.INVISIBLE);
                } else {
                    push_load_gress.setVisibility(View.VISIBLE);//开始加载
                    push_load_gress.setProgress(newProgress);//设置进度值
                }
            }
        });
    }
    /**
     * Starts the next page load when scrolling stops with the footer in view.
     */
    private class  ScrollLister implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState){
                case SCROLL_STATE_IDLE:
                    int lastItemid=lv_push_article.getLastVisiblePosition();
                    // getCount includes the footer. With 20 rows the count is 21, so this holds
                    // when the last visible position is 20, the footer.
                    if(lastItemid+1==lv_push_article.getCount()){
                        if(mb_LoadResume) {
                            // A page still on its way is not asked for again.
                            if(mb_Loading)
                                return;
                            // The page is raised before load_Content, which builds its URL from
                            // mi_curPage.
                            mi_curPage++;
                            load_Content();
                        }
                        else{
                            // At the end of the data the footer is set to "no more" again.
                            if(footerView != null){
                                TextView text = (TextView) footerView.findViewById(R.id.tv_footer);
                                text.setText("》》 没有更多了 《《");
                            }
                        }
                    }
                    break;
                // Touch scrolling and flinging start no load; only the idle state does.
                case SCROLL_STATE_TOUCH_SCROLL:{
                }
                break;
                case SCROLL_STATE_FLING:
                    break;
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
