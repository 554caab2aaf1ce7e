/*
 * Shows a paged ranking of users in a list, with four buttons that pick which ranking the server
 * returns. init_UI wires the buttons, the list, a scroll listener and an optional loading WebView.
 * load_Data then builds the page URL and starts a background OkHttp request, whose result comes
 * back to mh_Handler on the thread that created it. The handler splits the text into user records,
 * appends them to userListData and refreshes the adapter. Switching filters bumps mi_reloadTimes,
 * so replies to older requests are dropped, and mb_Loading keeps the scroll listener from asking
 * for a page twice.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.TopUserInfoActivity;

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

public class FragTalkClass extends Fragment implements View.OnClickListener
{
    /**
     * Created in code by createHTMLView; set to null on that method's other branch, so every use
     * is guarded by a null check.
     */
    private WebView wv_showInfo;// HTML显示窗口
    private FrameLayout webViewContainer;

    /**
     * Holds one of the USER_TYPE_ constants; it is sent to the server as the usertype parameter
     * and picks the highlighted button.
     */
    private int mi_userType;
    /**
     * One-based page number: reset to 1 on a filter switch, raised by the scroll listener and
     * lowered again when a page fails to load.
     */
    private int mi_loadpage;
    /**
     * Turns false once a reply carries endtag 1, after which reaching the footer no longer
     * requests pages until a filter button resets it.
     */
    private boolean mb_LoadResume=true;
    private boolean mb_Loading;     // a page request is on its way
    private int mi_reloadTimes;     // filter switches so far; a reply carries the count it was asked under

    private Button btn_top_newuser;
    private Button btn_top_score;
    private Button btn_top_ask;
    private Button btn_top_answer;
    private ListView lv_top_list;			//显示列表

    /**
     * Records in a reply are separated by this marker; text after the last marker is not parsed.
     */
    final static String USER_FLIT_KEY = "<br>" ;			//数据分割符
    /**
     * Values for Message.what; arg1 of each message carries the reload count the request was made
     * under.
     */
    final static int MSG_LOAD_OK = 0x1111;
    final static int MSG_LOAD_NOK = 0x102;
    /**
     * The four type values are 4, 1, 2 and 3, all distinct, so both the URL and the switch in
     * refreshBtnStatus can tell them apart.
     */
    final static int USER_TYPE_NEW = 0x01<<2;
    final static int USER_TYPE_SCORE = 0x01<<0;
    final static int USER_TYPE_ASKNUM = 0x01<<1;
    final static int USER_TYPE_ANSWERNUM  = 3;
    /**
     * The same list object is handed to the adapter, so it is changed in place and then the
     * adapter is notified.
     */
    private ArrayList<HashMap<String, String>> userListData;
    private TopUserAdapter userListAdapter;    // 使用listadapter适配器
    private View footerView;

    /**
     * Built with no Looper argument in onViewCreated, so its messages run on the UI thread and may
     * touch views and fields without locking.
     */
    private Handler mh_Handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_topuser_list, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // 处理下载线程返回的结果
        mh_Handler = new Handler()
        {
            // Runs for both reply kinds; the reload check comes first so a stale reply neither
            // adds rows nor clears mb_Loading for the current request.
            @Override
            public void handleMessage(Message msg)
            {
                // A reply to a request made before the last filter switch belongs to another list.
                if (msg.arg1 != mi_reloadTimes)
                    return;
                // Clearing the flag here, on both success and failure, lets the next stop at the
                // footer request another page.
                mb_Loading = false;
                switch (msg.what)
                {
                    //获取数据成功
                    case MSG_LOAD_OK :
                    {
                        // The body was trimmed on the download thread before being sent here.
                        String responseData = (String) msg.obj;
                        showDataList(responseData);
                        if (footerView != null)
                        {
                            // One of two fixed footer texts is chosen, depending on whether
                            // showDataList just saw the end marker.
                            if (mb_LoadResume == false)
                            {
                                ((TextView) footerView.findViewById(R.id.tv_footer)).setText("\u300b\u300b \u6ca1\u6709\u66f4\u591a\u4e86 \u300a\u300a");
                            } else
                            {
                                ((TextView) footerView.findViewById(R.id.tv_footer)).setText("\u300b\u300b \u5411\u4e0a\u6ed1\u52a8\u52a0\u8f7d \u300a\u300a");
                            }
                        }
                        // Hides the loading page shown by load_Data.
                        endLoad();
                        break;
                    }
                    case MSG_LOAD_NOK:
                    {
                        // The failed page is asked for again at the next stop at the footer.
                        if (mi_loadpage > 1)
                            mi_loadpage--;
                        // getActivity() is null once the fragment is detached, so the toast is
                        // skipped in that case.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "\u7528\u6237\u4fe1\u606f\u8bfb\u53d6\u5931\u8d25!", Toast.LENGTH_SHORT).show();
                        endLoad();
                        break;
                    }
                }
            }
        };
        // init_UI must run first: load_Data uses the WebView, the buttons and the list created
        // there.
        init_UI(view);
        load_Data();
    }

    //处理显示数据
    private void showDataList(String in)
    {
        // A null or empty reply adds no rows and leaves mb_LoadResume unchanged.
        if (in != null && in.length() > 0)
        {
            // An endtag of 1 marks the last page; the records in this same reply are still added
            // below.
            if(CacheInfoMgr.getValueByKey(in,"endtag").equals("1"))
            {
                mb_LoadResume = false;
            }
            // For example "a<br>b<br>" yields two records, a and b, while "a<br>b" yields only a,
            // because the loop runs only while another marker is found.
            int iOneUser = in.indexOf(USER_FLIT_KEY);
            //逐条分析数据哈
            while ((iOneUser >= 0) && (in.length() > 0))
            {
                String oneUserInfo = in.substring(0, iOneUser);
                in = in.substring(iOneUser+USER_FLIT_KEY.length());
                // Each row holds the named fields pulled from one record, under the same keys
                // later read by showUserInfoActivity.
                HashMap<String, String> mapData = new HashMap<String, String>();
                String strUserName = CacheInfoMgr.getValueByKey(oneUserInfo,"username");
                mapData.put("username",strUserName);
                String strUserID = CacheInfoMgr.getValueByKey(oneUserInfo,"userid");
                mapData.put("userid",strUserID);
                String strScore = CacheInfoMgr.getValueByKey(oneUserInfo,"score");
                mapData.put("score",strScore);
                String strAskNum = CacheInfoMgr.getValueByKey(oneUserInfo,"asknum");
                mapData.put("asknum",strAskNum);
                String strAnswerNum = CacheInfoMgr.getValueByKey(oneUserInfo,"answernum");
                mapData.put("answernum",strAnswerNum);
                String strFansNum = CacheInfoMgr.getValueByKey(oneUserInfo,"fansnum");
                mapData.put("fansnum",strFansNum);
                String strConNum = CacheInfoMgr.getValueByKey(oneUserInfo,"connum");
                mapData.put("connum",strConNum);
                String strGrade = CacheInfoMgr.getValueByKey(oneUserInfo,"grade");
                mapData.put("grade",strGrade);
                String strImgURL = CacheInfoMgr.getValueByKey(oneUserInfo,"imgurl");
                mapData.put("imgurl",strImgURL);

                // Every parsed row is tagged with the adapter's list type and given local ask and
                // answer counts of zero.
                mapData.put(TopUserAdapter.KEY_USER_TYPE, TopUserAdapter.USER_TYPE_LIST);
                mapData.put("localanswernum","0");
                mapData.put("localasknum","0");
                userListData.add(mapData);
                //继续往下查找哈
                iOneUser = in.indexOf(USER_FLIT_KEY);
            }
            // Only notified when the response is non-empty.
            userListAdapter.notifyDataSetChanged();
        }
    }


    //初始化界面哈
    private void init_UI(View  view)
    {
        // Starting state is the newest-users ranking, page 1, with paging open.
        mi_userType = USER_TYPE_NEW;
        mi_loadpage = 1;
        mb_LoadResume = true;
        btn_top_newuser = (Button)view.findViewById(R.id.btn_top_newuser);
        btn_top_score = (Button)view.findViewById(R.id.btn_top_score);
        btn_top_ask = (Button)view.findViewById(R.id.btn_top_ask);
        btn_top_answer = (Button)view.findViewById(R.id.btn_top_answer);
        lv_top_list = (ListView) view.findViewById(R.id.lv_top_list);
        webViewContainer = (FrameLayout) view.findViewById(R.id.load_web_container);
        btn_top_newuser.setOnClickListener(this);
        btn_top_score.setOnClickListener(this);
        btn_top_ask.setOnClickListener(this);
        btn_top_answer.setOnClickListener(this);

        //添加焦点处理事件
        btn_top_newuser.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN://触屏幕的时候改文字颜色
                        btn_top_newuser.setTextColor(Color.BLUE);
                        break;
                    case MotionEvent.ACTION_UP://离开屏幕的时候换回来
                        btn_top_newuser.setTextColor(Color.WHITE);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires;
                // the blue text only lasts while the finger is down.
                return false;
            }
        });

        // Same press colouring as the button above.
        btn_top_score.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN://触屏幕的时候改文字颜色
                        btn_top_score.setTextColor(Color.BLUE);
                        break;
                    case MotionEvent.ACTION_UP://离开屏幕的时候换回来
                        btn_top_score.setTextColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });

        btn_top_ask.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN://触屏幕的时候改文字颜色
                        btn_top_ask.setTextColor(Color.BLUE);
                        break;
                    case MotionEvent.ACTION_UP://离开屏幕的时候换回来
                        btn_top_ask.setTextColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });

        btn_top_answer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN://触屏幕的时候改文字颜色
                        btn_top_answer.setTextColor(Color.BLUE);
                        break;
                    case MotionEvent.ACTION_UP://离开屏幕的时候换回来
                        btn_top_answer.setTextColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });

        // The WebView is created before load_Data so the first request can show the loading page.
        createHTMLView();

        LayoutInflater inflater= (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is part of the list's item count, which the scroll listener and the item
        // click check rely on.
        footerView = inflater.inflate(R.layout.viewfooter,null, false);
        lv_top_list.addFooterView(footerView);

        userListData = new ArrayList<HashMap<String, String>>();
        // Adapter and fragment share userListData; the list must exist before the first reply
        // arrives.
        userListAdapter = new TopUserAdapter(getActivity(), userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions at or past the data size, such as the footer, are ignored; with 20
                // users the footer is at position 20 and fails the size check.
                if((userListData!=null)&&(position<userListData.size())&&(position>=0))
                {
                    HashMap<String, String> mapUserInfo = userListData.get(position);
                    showUserInfoActivity(mapUserInfo);
                }
            }
        });
        lv_top_list.setOnScrollListener(new ScrollLister());
    }


    //跳转跟活动页面
    private void showUserInfoActivity(HashMap<String, String> mapUserInfo)
    {
        // Copies the fields of the chosen row for the detail screen.
        Bundle bdl = new Bundle();
        bdl.putString("userid",mapUserInfo.get("userid") );
        bdl.putString("username",mapUserInfo.get("username"));
        bdl.putString("score",mapUserInfo.get("score"));
        bdl.putString("asknum",mapUserInfo.get("asknum"));
        bdl.putString("grade",mapUserInfo.get("grade"));
        bdl.putString("answernum",mapUserInfo.get("answernum") );
        bdl.putString("connum",mapUserInfo.get("connum"));
        bdl.putString("fansnum",mapUserInfo.get("fansnum"));
        bdl.putString("imgurl",mapUserInfo.get("imgurl"));

        Intent intent = new Intent(getActivity(), TopUserInfoActivity.class);
        // The whole bundle is stored as one extra under the key userid, so the receiving activity
        // must read it as a bundle.
        intent.putExtra("userid",bdl);
        getActivity().startActivity(intent);

        Log.i("Talk-showUserInfoActivity-abc-1-UserID=", mapUserInfo.get("userid"));
    }

    //显示加载页面并下载列表数据
    private void load_Data()
    {
        // Shows the loading page only when the WebView exists; endLoad hides it again.
        if(wv_showInfo!=null)
        {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }
        StringBuilder sb = new StringBuilder(getResources().getString(R.string.get_top_userlist_asp));
        // For example page 2 of the score ranking appends ?page=2&usertype=1 to the base address
        // from the string resources.
        sb.append("?page=").append(mi_loadpage).append("&usertype=").append(mi_userType);
        DownLoad_Link_String(sb.toString());
        // Runs on every load, so the current filter button is highlighted again after a press has
        // changed its colour.
        refreshBtnStatus();
    }


    //刷新按钮状态哈
    private void refreshBtnStatus()
    {
        // All four buttons go back to white first, then the one matching mi_userType turns blue.
        btn_top_newuser.setTextColor(Color.WHITE);
        btn_top_score.setTextColor(Color.WHITE);
        btn_top_ask.setTextColor(Color.WHITE);
        btn_top_answer.setTextColor(Color.WHITE);
        switch(mi_userType)
        {
            case USER_TYPE_SCORE:
            {
                btn_top_score.setTextColor(Color.BLUE);
                break;
            }
            case USER_TYPE_ASKNUM:
            {
                btn_top_ask.setTextColor(Color.BLUE);
                break;
            }
            case USER_TYPE_ANSWERNUM:
            {
                btn_top_answer.setTextColor(Color.BLUE);
                break;
            }
            case USER_TYPE_NEW:
            {
                btn_top_newuser.setTextColor(Color.BLUE);
                break;
            }
        }
    }


    //停止加载内容
    private void endLoad()
    {
        //去掉进度htmlweb页面哈
        if(wv_showInfo!=null)
        {
            // Hides the container; the WebView is kept for the next load.
            webViewContainer.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }


    //滚动事件处理哈
    private class ScrollLister implements AbsListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            //触摸模式停止时，获取当前页面可见的最后一个记录，与列表长度做比较，如果超过就在做处理，
            if(scrollState == SCROLL_STATE_IDLE)
            {
                //获得当前页面最后一个
                int lastItemid = lv_top_list.getLastVisiblePosition();
                // The count includes the footer: with 20 users there are 21 items, and the footer
                // at position 20 gives 20 + 1 == 21.
                if(lastItemid + 1 == lv_top_list.getCount())									// +1 是因为 zPositon从0开始计数
                {
                    //如果可以继续加载
                    if(mb_LoadResume)
                    {
                        // A page still on its way is not asked for again.
                        if (mb_Loading)
                            return;
                        // The page number is raised before the request; a failed request lowers it
                        // again in the handler.
                        mi_loadpage++;
                        load_Data();
                    }
                    else
                    {
                        if(footerView!=null)
                        {
                            ((TextView)footerView.findViewById(R.id.tv_footer)).setText("\u300b\u300b \u6ca1\u6709\u66f4\u591a\u4e86 \u300a\u300a");
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {

        }

    }


    @Override
    public void onClick(View v)
    {
        //清空数据
        boolean bNeedReload = false;
        // Any of the four buttons, including the one already selected, resets the list and loads
        // page 1.
        switch(v.getId())
        {
            case R.id.btn_top_newuser:
            {
                mi_userType = USER_TYPE_NEW;
                bNeedReload = true;
                break;
            }
            case R.id.btn_top_score:
            {
                mi_userType = USER_TYPE_SCORE;
                bNeedReload = true;
                break;
            }
            case R.id.btn_top_ask:
            {
                mi_userType = USER_TYPE_ASKNUM;
                bNeedReload = true;
                break;
            }
            case R.id.btn_top_answer:
            {
                mi_userType = USER_TYPE_ANSWERNUM;
                bNeedReload = true;
                break;
            }
        }
        if(bNeedReload)
        {
            // Paging restarts from page 1 with paging open, because the new ranking has its own
            // end.
            mi_loadpage = 1;
            mb_LoadResume = true;
            // Raising the count makes the handler drop any reply still on its way for the previous
            // filter; the new request below sets mb_Loading again.
            mi_reloadTimes++;
            // Clearing and notifying before the request empties the list right away instead of
            // mixing old rows with the new ranking.
            userListData.clear();
            userListAdapter.notifyDataSetChanged();
            load_Data();
        }
    }



    /**
     * 根据URL地址连接服务器取数
     */
    private void DownLoad_Link_String(final String strUrl)
    {
        // The count is read on the calling thread and carried into the thread so the reply can be
        // matched against later switches.
        final int iReloadTimes = mi_reloadTimes;
        // Set before the thread starts, so a scroll stop that comes right after sees the request
        // as pending.
        mb_Loading = true;
        new Thread()
        {
            @Override
            public void run()
            {
                //建立连接处理
                OkHttpClient.Builder clientbuilder=new OkHttpClient.Builder();
                // A new client is built for each request, with 15-second connect and read limits;
                // a timeout ends as an IOException below.
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient client=clientbuilder.build();

                Request request=new Request.Builder().get().url(strUrl).build();
                Call call=client.newCall(request);
                try
                {
                    Response response=call.execute();
                    // Only a successful status reads the body; any other status is reported as a
                    // failure with no data.
                    if(response.isSuccessful())
                    {
                        Message msg=mh_Handler.obtainMessage();
                        msg.what=MSG_LOAD_OK;
                        msg.arg1=iReloadTimes;
                        // ResponseBody.string() reads the whole body and closes it; the trimmed
                        // text goes to showDataList.
                        String result=response.body().string().trim();
                        msg.obj=result;
                        //转交给消息队列哈
                        mh_Handler.sendMessage(msg);
                    }
                    else    //获取数据失败
                    {
                        // The unread response is closed before the failure is reported.
                        response.close();
                        //转交给消息队列哈
                        mh_Handler.obtainMessage(MSG_LOAD_NOK, iReloadTimes, 0).sendToTarget();
                    }
                }
                catch ( IOException e )
                {
                    // Network errors and timeouts are reported the same way as a bad status, so
                    // the handler takes one failure path.
                    e.printStackTrace();
                    //转交给消息队列哈
                    mh_Handler.obtainMessage(MSG_LOAD_NOK, iReloadTimes, 0).sendToTarget();
                }
            }
        }.start();
    }





    ///////////////////////////////////////////////////////////////////////////
    //							以下是加载页面显示哈
    ///////////////////////////////////////////////////////////////////////////
    private void createHTMLView()
    {
        // The WebView is only built when CanWebViewHook returns true; otherwise the loading page
        // is turned off for good.
        if(CanWebViewHook())
        {
            wv_showInfo = new WebView(getActivity());
			/*
			添加到容器中
			 */
            webViewContainer.addView(wv_showInfo);

			/*
			设置窗口属性，大小
			 */
            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            // Sizes the WebView to fill the container it was just added to.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);
            wv_showInfo.setBackgroundColor( Color.TRANSPARENT);
			/*
			Htmlweb属性设定
			 */
            initWebViewSettings();
        }
        else
        {
            // Every later use of the WebView checks for null, so this branch leaves only the list
            // and its toasts.
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Returns false only when hookWebView lets an exception reach this catch; otherwise true.
     */
    private boolean CanWebViewHook()
    {
        boolean bCanHook = true;
        try
        {
            hookWebView();
        }
        catch ( Exception e )
        {
            bCanHook = false;
            e.printStackTrace();
        }
        return bCanHook;
    }


    /**
     * Uses reflection on the platform WebView factory to create and store a provider instance
     * ahead of time. It returns early if a provider already exists or the API level is below 22,
     * uses a different factory method name on API 22 than above it, and catches every Throwable
     * itself.
     */
    public static void hookWebView()
    {
        int sdkInt = Build.VERSION.SDK_INT;
        try
        {
            Class< ? > factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstanceField = factoryClass.getDeclaredField("sProviderInstance");
            sProviderInstanceField.setAccessible(true);
            Object sProviderInstance = sProviderInstanceField.get(null);
            // An instance already in place means the factory has been set up, so nothing is
            // changed.
            if ( sProviderInstance != null )
            {
                Log.d("hookWebView","sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            // API 23 and up exposes getProviderClass, API 22 exposes getFactoryClass, and lower
            // levels are left alone.
            if ( sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1 )
            {   // above api 22
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            }
            else if ( sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1 )
            {      //api  22 ,one method
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            }
            else
            {
                Log.i("hookWebView","Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The method is static, so the receiver passed to invoke is ignored.
            Class< ? > providerClass = (Class< ? >) getProviderClassMethod.invoke(factoryClass);

            Class< ? > delegateClass = Class.forName("android.webkit.WebViewDelegate");
            // Looks up the provider's public constructor that takes a WebViewDelegate, then builds
            // a delegate through its non-public no-argument constructor.
            Constructor< ? > providerConstructor = providerClass.getConstructor(delegateClass);
            if ( providerConstructor != null )
            {
                providerConstructor.setAccessible(true);
                Constructor< ? > declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}",sProviderInstance.toString());
                // The field is static, so Field.set ignores its first argument and stores the new
                // instance on the factory class.
                sProviderInstanceField.set("sProviderInstance",sProviderInstance);
            }
            Log.d("hookWebView","Hook done!");
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
    }


    /**
     * Settings for the loading page: a wide viewport scaled to fit, no cache, JavaScript on and
     * UTF-8 text.
     */
    @SuppressLint("JavascriptInterface")
    @SuppressWarnings("deprecation")
    private void initWebViewSettings()
    {
        WebSettings webSettings = wv_showInfo.getSettings();
        /*
         * setUseWideViewPort方法设置webview推荐使用的窗口。setLoadWithOverviewMode方法是设置webview加载的页面的模式。
         */
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存，只从网络获取数据.
        //开启js
        webSettings.setJavaScriptEnabled(true);
        // LOLLIPOP 上允许混合模式
        // LOLLIPOP 默认是不支持混合模式的 Android 5.0上不能加载https上的图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // On API 21 and up, compatibility mode lets an https page load some http content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // 设置编码格式
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the WebView itself load any link the page opens.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view,request,error);
                // Only a main-frame failure swaps in this inline error page; failed images or
                // scripts leave the page as it is.
                String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                //加载出错页面
                if (request.isForMainFrame())
                    view.loadData(strErrHtml,"text/html","UTF-8");
            }
        });
    }
}
