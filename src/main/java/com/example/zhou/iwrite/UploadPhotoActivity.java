/*
 * Shows an upload web page in a WebView and answers the page's file-input requests with a cropped
 * photo from the camera or the gallery. The WebChromeClient stores the page's chooser callback and
 * opens doPhotoChooser. onActivityResult sends the camera or gallery image through the crop
 * activity. The cropped bitmap is saved to external storage, added to the media store, and its URI
 * is returned through sendUriToWebView. When the page navigates to the save-photo URL, that URL is
 * fetched with OkHttp on a worker thread, and the reply reaches mh_ProcessHandler on the main
 * thread, where a reply containing "success" finishes the screen.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UploadPhotoActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Created in onCreate, so it is bound to the main thread; the download thread posts
     * MSG_SAVEIMG_OK or MSG_SAVEIMG_NOK here so that dialogs run on the UI thread.
     */
    private Handler mh_ProcessHandler;

    /**
     * Stays null when createHTMLView takes its else branch; onCreate checks this before loading
     * the page.
     */
    private WebView wv_showInfo;
    /**
     * Pending callback from the older openFileChooser overloads, answered with a single Uri;
     * sendUriToWebView clears it after answering.
     */
    private ValueCallback<Uri> mFilePathCallback4;
    /**
     * Pending callback from onShowFileChooser, answered with a Uri array; cleared together with
     * mFilePathCallback4.
     */
    private ValueCallback<Uri[]> mFilePathCallback5;
    private Button btn_selphoto_back;
    private ImageButton ibtn_selphoto_back;
    private CircleImageView img_sel_photo;
    private TextView    tv_load_tip;
    private FrameLayout webViewContainer;
    /**
     * Camera output file, set only when the camera starts with storage mounted; the crop branch of
     * onActivityResult deletes it.
     */
    private File tempFile;

    private static final String PHOTO_FILE_NAME="temp_photo.jpg";
    /**
     * Request codes matched in onActivityResult: camera and gallery results both go on to crop,
     * and the crop result is what reaches the page.
     */
    private static final int PHOTO_REQUEST_CAREMA=1;
    private static final int PHOTO_REQUEST_GALLERY=2;
    private static final int PHOTO_REQUEST_CUT=3;
    /**
     * what-codes for mh_ProcessHandler: OK carries the trimmed reply body in obj, NOK carries
     * nothing.
     */
    private static final int MSG_SAVEIMG_OK = 1818;
    private static final int MSG_SAVEIMG_NOK= 1717;
    /**
     * Set by initUserPhoto when a saved photo file already exists; while true, a successful upload
     * grants no score.
     */
    private boolean bIsRegitedPhoto;

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        // A gallery pick is previewed and sent to crop; the page callback stays pending until the
        // crop result arrives.
        if(requestCode==PHOTO_REQUEST_GALLERY){
            if(data!=null){
                Uri uri=data.getData();
                img_sel_photo.setImageURI(uri);
                crop(uri);
            }else{
                sendUriToWebView(null);
            }
        }else if(requestCode==PHOTO_REQUEST_CAREMA){
            if(hasSdcard()){
                if(tempFile!=null && tempFile.exists()){
                    crop(Uri.fromFile(tempFile));
                }else{
                    sendUriToWebView(null);
                }
            }else{
                Toast.makeText(UploadPhotoActivity.this,"未找到存储卡，无法存储照片！",Toast.LENGTH_SHORT).show();
                sendUriToWebView(null);
            }
        }else if(requestCode==PHOTO_REQUEST_CUT){
            // A crop that ends without a bitmap, as on cancel, answers the chooser with null.
            if(data!=null && data.getParcelableExtra("data")!=null){
                Bitmap bitmap=data.getParcelableExtra("data");
                img_sel_photo.setImageBitmap(bitmap);
                // tempuri is null when the media-store insert fails, and the page then receives
                // null.
                Uri tempuri=saveImageToGalleryAndToLocal(UploadPhotoActivity.this,bitmap);
                sendUriToWebView(tempuri);
            }else{
                sendUriToWebView(null);
            }

            // Runs after every crop result, with or without a bitmap, so the camera file does not
            // linger.
            try{
                if(tempFile!=null)
                    tempFile.delete();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // resultCode is never checked; each branch decides only by whether data or the file is
        // present.
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Adds score to the stored total only when no photo was registered, commits synchronously and
     * returns the total; for example, stored 20 plus score 5 writes and returns 25, while with
     * bIsRegitedPhoto true it returns 5 and writes nothing.
     */
    private int calcUserScoreToConfig(int score){
        Resources res=getResources();
        String strCfgFile=res.getString(R.string.config_file);
        SharedPreferences preferences=getSharedPreferences(strCfgFile,MODE_PRIVATE);
        if(!bIsRegitedPhoto) {
            String strScoreKey = res.getString(R.string.user_score_key);
            score += preferences.getInt(strScoreKey, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(strScoreKey, score);
            editor.commit();
        }
        return score;
    }

    /**
     * Answers whichever callbacks are pending, with a bare Uri for the older form or a one-element
     * array for the newer, null meaning that no file was chosen.
     */
    private void sendUriToWebView(Uri uri){
        if(mFilePathCallback4!=null){
            if(uri!=null)
                mFilePathCallback4.onReceiveValue(uri);
            else
                mFilePathCallback4.onReceiveValue(null);
        }
        if(mFilePathCallback5!=null){
            if(uri!=null)
                mFilePathCallback5.onReceiveValue(new Uri[]{ uri });
            else
                mFilePathCallback5.onReceiveValue(null);
        }

        // Clearing both fields means a later result cannot answer the same request a second time.
        mFilePathCallback4=null;
        mFilePathCallback5=null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphoto);
        mh_ProcessHandler =new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String strMsg;
                switch (msg.what) {
                    case MSG_SAVEIMG_OK:
                        strMsg = (String) msg.obj;
                        Log.i("zlq-保存图片结果=",strMsg);
                        // Success means the trimmed body contains "success" anywhere; any other
                        // text, including an empty body, shows the failure dialog.
                        if(strMsg.contains("success")){
                            notifyImageSaveOK();
                        }else{
                            notifyImageSaveFail();
                        }
                        break;
                    case MSG_SAVEIMG_NOK:
                        notifyImageSaveFail();
                        break;
                    default:
                        break;
                }
            }
        };

        // init has to run first because it is what creates wv_showInfo.
        init();

        if(wv_showInfo!=null) {
            String strCfgFile = getResources().getString(R.string.config_file);
            String strUserKey = getResources().getString(R.string.user_key);
            SharedPreferences preferences = getSharedPreferences(strCfgFile, MODE_PRIVATE);
            String strUserID = preferences.getString(strUserKey, "");

            String strLink = getResources().getString(R.string.upload_photo_address);
            // The stored user ID goes into the userid query parameter; with no stored ID the link
            // ends in "?userid=" with an empty value.
            strLink += ("?userid=" + strUserID);
            wv_showInfo.loadUrl(strLink);
        }else{
            new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("初始化异常，暂时无法上传照片！").
                    setNegativeButton("OK",null).show();
        }

        // Sets bIsRegitedPhoto before any upload reply can be handled.
        initUserPhoto();
    }

    /**
     * createHTMLView uses webViewContainer, so the view lookups must come before it.
     */
    private void init(){
        tv_load_tip=(TextView)findViewById(R.id.tv_load_tip);
        ibtn_selphoto_back=(ImageButton)findViewById(R.id.ibtn_selphoto_back);
        btn_selphoto_back=(Button)findViewById(R.id.btn_selphoto_back);
        img_sel_photo=(CircleImageView)findViewById(R.id.img_sel_photo);
        webViewContainer=(FrameLayout)findViewById(R.id.selphoto_web_container);

        ibtn_selphoto_back.setOnClickListener(this);
        btn_selphoto_back.setOnClickListener(this);
        createHTMLView();
    }

    /**
     * The saved photo is shown, and the flag set, only when the file name stored in preferences
     * resolves through CacheInfoMgr to an existing file; an empty name or a missing file falls
     * back to the default drawable with the flag false.
     */
    private void initUserPhoto(){
        String strCfgFile=getResources().getString(R.string.config_file);
        SharedPreferences preferences=getSharedPreferences(strCfgFile,MODE_PRIVATE);
        String strFileNameKey=getResources().getString(R.string.user_photo_file);
        String strFileName=preferences.getString(strFileNameKey,"");

        if(strFileName!=null && strFileName.trim().length()>0) {
            String strPhotoFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this,strFileName);
            if(CacheInfoMgr.Instance().isFileExist(strPhotoFilePath)){
                bIsRegitedPhoto=true;
                Glide.with(this).load(strPhotoFilePath).asBitmap().fitCenter().into(img_sel_photo);
            }else{
                bIsRegitedPhoto=false;
                Glide.with(this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
            }
        }else{
            bIsRegitedPhoto=false;
            Glide.with(this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ibtn_selphoto_back:
            case R.id.btn_selphoto_back:
                finish();
                break;
            default:
                break;
        }
    }

    private boolean hasSdcard(){
        // True only in the MEDIA_MOUNTED state; read-only or removed storage counts as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Asks the system crop action for a 1:1, 100x100 JPEG, with return-data set so the bitmap
     * comes back in the "data" extra that the PHOTO_REQUEST_CUT branch reads.
     */
    private void crop(Uri uri){
        Intent intent=new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri,"image/*");
        intent.putExtra("crop","true");
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1);
        intent.putExtra("outputX",100);
        intent.putExtra("outputY",100);
        intent.putExtra("outputFormat","JPEG");
        intent.putExtra("noFaceDetection",true);
        intent.putExtra("return-data",true);

        startActivityForResult(intent,PHOTO_REQUEST_CUT);
    }

    /**
     * Writes a JPEG at quality 50 named after the current milliseconds, for example <millis>.jpg,
     * into a folder under the external storage root, then inserts that file into the media store;
     * only when the insert yields a URI is the full-quality local copy saved.
     */
    private Uri saveImageToGalleryAndToLocal(Context context, Bitmap bmp) {
        Uri uri=null;
        File appDir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_photo_exstore));
        if (!appDir.exists()) {
            // mkdir creates only this one level, directly under the storage root.
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String strURL=MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            if(strURL!=null)
                uri=Uri.parse(strURL);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(uri!=null)
            saveImageToLocal(bmp,fileName);
        return uri;
    }

    /**
     * Saves a quality-100 copy in the CacheInfoMgr directory and stores its file name under
     * user_photo_file, which initUserPhoto reads on the next start; the name is stored even if the
     * write failed.
     */
    private void saveImageToLocal(Bitmap bmp,String fileName){
        String strTargetDir=CacheInfoMgr.Instance().getSystemDBPath(this,fileName);
        File dir=new File(strTargetDir);
        if(!dir.exists() || !dir.isDirectory()){
            dir.mkdir();
        }

        String strTargetFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this,fileName);
        File tartget=new File(strTargetFilePath);
        try {
            FileOutputStream fos_target = new FileOutputStream(tartget);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos_target);
            fos_target.flush();
            fos_target.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String strCfgFile=getResources().getString(R.string.config_file);
        SharedPreferences preferences=getSharedPreferences(strCfgFile, MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        String strFileNameKey=getResources().getString(R.string.user_photo_file);
        editor.putString(strFileNameKey,fileName);
        editor.commit();
        Log.i("zlq-newphoto-local-",fileName);
    }

    /**
     * The dialog cannot be cancelled, so the pending page callback is settled through one of three
     * buttons: camera and gallery continue in onActivityResult, and Cancel answers null.
     */
    private void doPhotoChooser(){
        final AlertDialog selPhotoDlg=new AlertDialog.Builder(this).create();
        selPhotoDlg.setCancelable(false);
        selPhotoDlg.show();
        Window win=selPhotoDlg.getWindow();
        // The custom layout is set on the window after show().
        win.setContentView(R.layout.alert_dialog);

        ImageButton ibtn_camera=(ImageButton)win.findViewById(R.id.ibtn_camera);
        ImageButton ibtn_gallery=(ImageButton)win.findViewById(R.id.ibtn_gallery);
        Button btn_Cancel=(Button) win.findViewById(R.id.btn_cancel);

        ibtn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selPhotoDlg.dismiss();
                Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Without mounted storage no EXTRA_OUTPUT is given; the camera branch of
                // onActivityResult then reports missing storage and answers null.
                if(hasSdcard()){
                    tempFile=new File(Environment.getExternalStorageDirectory(),PHOTO_FILE_NAME);
                    Uri uri=Uri.fromFile(tempFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                }
                startActivityForResult(intent,PHOTO_REQUEST_CAREMA);
            }
        });

        ibtn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selPhotoDlg.dismiss();
                Intent intent=new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent,PHOTO_REQUEST_GALLERY);
            }
        });

        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selPhotoDlg.dismiss();
                sendUriToWebView(null);
            }
        });
    }

    /**
     * Matches any URL that contains the save_userphoto_asp string anywhere, including in its
     * query.
     */
    private boolean NeedInterActionWeb(String url){
        boolean isNeed=false;

        if(url.contains(getResources().getString(R.string.save_userphoto_asp))){
            Log.i("zl1-拦截保存图片url=",url);
            isNeed=true;
        }
        return isNeed;
    }

    /**
     * Only the URL is used: it is fetched natively, and the WebView does not navigate to it.
     */
    private void ProcInterActionWeb(final WebView view,final String url){
        Log.i("zl1-服务器保存图片url=",url);
        DownLoad_Link_String(url);
    }

    private void notifyImageSaveFail(){
        new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("网络或服务器问题，保存图片失败！").
                setPositiveButton("知道了",null).show();
    }

    /**
     * Puts result "ok" on the launching intent and returns it with result code 16. A first photo
     * adds NEW_PHOTO_SCORE and waits for the dialog's OK before finishing; otherwise the screen
     * finishes at once.
     */
    private void notifyImageSaveOK(){
        Intent intent=getIntent();
        intent.putExtra("result","ok");
        setResult(16,intent);

        if(!bIsRegitedPhoto) {
            calcUserScoreToConfig(CacheInfoMgr.NEW_PHOTO_SCORE);
            StringBuilder sb=new StringBuilder("赠送积分 ");
            sb.append(CacheInfoMgr.NEW_PHOTO_SCORE).append("\n").append(getResources().getString(R.string.app_score_tip));
            String strShowTip=sb.toString();
            new AlertDialog.Builder(this).setTitle("温馨提示").setMessage(strShowTip).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }else
            finish();
    }

    /**
     * A GET on a new thread with 15-second connect and read timeouts. A 2xx reply posts the
     * trimmed body and an IOException posts NOK; for any other status the response is closed and
     * no message is posted.
     */
    private void DownLoad_Link_String(final String strUrl){
        Thread thread=new Thread(){
            @Override
            public void run(){
                OkHttpClient.Builder clientbuilder=new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=clientbuilder.build();
                Request.Builder requestbuilder=new Request.Builder().get();
                requestbuilder.url(strUrl);

                Request request=requestbuilder.build();
                Call call=client.newCall(request);
                try{
                    Response response=call.execute();
                    if(response.isSuccessful()){
                        Message msg= mh_ProcessHandler.obtainMessage();
                        msg.what=MSG_SAVEIMG_OK;
                        // string() reads the whole body and closes it; an IOException here lands
                        // in the catch and posts NOK.
                        String result=response.body().string();
                        result=result.trim();
                        msg.obj=result;
                        mh_ProcessHandler.sendMessage(msg);

                    }else{
                        response.close();
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                }
            }
        };
        thread.start();
    }

    /**
     * The WebView is built in code and added to the container; when CanWebViewHook returns false,
     * the container is hidden and onCreate shows the init-error dialog instead.
     */
    private void createHTMLView(){
        if(CanWebViewHook()){
            wv_showInfo=new WebView(this);
            webViewContainer.addView(wv_showInfo);
            // getLayoutParams is non-null here only because addView assigned the container's
            // default params.
            ViewGroup.LayoutParams params=wv_showInfo.getLayoutParams();
            params.height=ViewGroup.LayoutParams.MATCH_PARENT;
            params.width=ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);
            // The container background shows through.
            wv_showInfo.setBackgroundColor(Color.TRANSPARENT);
            initWebViewSettings();
        }else{
            wv_showInfo=null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true whenever hookWebView returns without throwing.
     */
    private boolean CanWebViewHook(){
        boolean bCanHook;
        try {
            hookWebView();
            bCanHook=true;
        } catch (Exception e) {
            e.printStackTrace();
            bCanHook=false;
        }
        return bCanHook;
    }

    /**
     * Through reflection on the hidden WebViewFactory: if its static sProviderInstance is still
     * null, on API 22 it gets the provider class from getFactoryClass and above 22 from
     * getProviderClass, builds it with a new WebViewDelegate and stores it in that field. Below 22
     * nothing changes. Any Throwable is logged and swallowed.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            // The field is static, so get takes null as its target.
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
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}",sProviderInstance.toString());
                // For a static field, Field.set ignores its first argument, so this writes the
                // static sProviderInstance.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings(){
        WebSettings webSettings=wv_showInfo.getSettings();
        // Wide viewport together with overview mode fits the page to the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean bReload=false;
                if(NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view,url);
                    bReload=true;
                }
                return bReload;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called only on API 23 and later.
                super.onReceivedError(view, request, error);
                //在html中模拟显示错误页面
                String strErrHtml = "<html><body><h2>Connecting... failed! Please check network settings!" + " <h2></body></html>";
                // Only a main-frame failure replaces the page; errors on sub-resources only hide
                // the loading tip.
                if (request.isForMainFrame())
                    view.loadData(strErrHtml, "text/html", "UTF-8");
                tv_load_tip.setVisibility(View.INVISIBLE);
            }
        });

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    tv_load_tip.setVisibility(View.INVISIBLE);
                }
            }

            // These openFileChooser overloads are not part of the public WebChromeClient API;
            // older WebView versions look them up by signature, which is why there is no
            // @Override.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                mFilePathCallback4 = valueCallback;
                doPhotoChooser();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mFilePathCallback4 = valueCallback;
                doPhotoChooser();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,
                                        String capture) {
                mFilePathCallback4 = valueCallback;
                doPhotoChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                mFilePathCallback5 = valueCallback;
                doPhotoChooser();
                return true;
            }
        });
    }
}
