/*
 * Wraps the Facebook SDK in a process-wide singleton. It picks a test or production application
 * id, initialises the SDK and exposes login, a link-share dialog, app-event activation and
 * share-button content setup. init(activity) must be called before publishDialog, because
 * isInitialized needs mActivity. The CallbackManager created in init is the one that login and the
 * share dialog register on, so the host activity has to pass its results to getCallBackManager().
 * publishDialog logs out, re-registers the login callback, and opens the share dialog when login
 * succeeds. Each outcome is passed on to the caller's callback when that callback is non-null.
 */
package com.cyvoria.eReader.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;

public class KBFacebookSDK {

    private CallbackManager mCallBackManager;
    private Activity mActivity;
    private static KBFacebookSDK mKBFacebookSDK;

    /**
     * isInitialized stays false until init(activity) runs, so until then every call re-runs
     * initSDK, including the first call right after the constructor has already run it.
     */
    public synchronized static KBFacebookSDK getInstance(){
        if(mKBFacebookSDK == null){
            mKBFacebookSDK = new KBFacebookSDK();

        }

        if(!mKBFacebookSDK.isInitialized()){
            initSDK();
        }

        return mKBFacebookSDK;
    }

    private KBFacebookSDK(){
        initSDK();
    }

    private static void initSDK(){

        String appId_lab = HBApplication.getInstance().getString(R.string.app_id_lab_kollect);
        String appId_pr = HBApplication.getInstance().getString(R.string.app_id_pr_kollect);

        // A test build uses the lab application id and any other build uses the production one;
        // the id must be set before sdkInitialize.
        if(FeedApiURL.isTest()){
            FacebookSdk.setApplicationId(appId_lab);
        }else {
            FacebookSdk.setApplicationId(appId_pr);
        }

        FacebookSdk.sdkInitialize(HBApplication.getInstance());

    }


    /**
     * Each call replaces the CallbackManager, so callbacks registered on an earlier manager are no
     * longer reached through getCallBackManager.
     */
    public void init(Activity activity){
        mActivity = activity;
        mCallBackManager = CallbackManager.Factory.create();
    }


    public CallbackManager getCallBackManager(){
        return mCallBackManager;
    }


    /**
     * Logs out and resets the application id before registering. In test builds isLab chooses
     * between the lab-login id and the lab id; production always uses the production id. This
     * method only registers the callback and does not call a LoginManager login method itself. It
     * always returns true.
     */
    public boolean login(final FacebookCallback<LoginResult> cb, boolean isLab){
        logout();

        String appId_lab = HBApplication.getInstance().getString(R.string.app_id_lab_kollect);
        String appId_pr = HBApplication.getInstance().getString(R.string.app_id_pr_kollect);

        String labLoginAppId = HBApplication.getInstance().getString(R.string.app_id_lab_login_kollect);

        if(FeedApiURL.isTest()){
            if(isLab){
                FacebookSdk.setApplicationId(labLoginAppId);
            }else {
                FacebookSdk.setApplicationId(appId_lab);
            }
        }else {
            FacebookSdk.setApplicationId(appId_pr);
        }


        FacebookSdk.sdkInitialize(HBApplication.getInstance());

        // Registers on the manager created by init; before init this is null.
        LoginManager.getInstance().registerCallback(mCallBackManager,new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if(cb != null){
                    cb.onSuccess(loginResult);
                }
            }

            @Override
            public void onCancel() {
                if(cb != null){
                    cb.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if(cb != null){
                    cb.onError(error);
                }
            }
        });

        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        logout();
    }

    public void logout(){
        // Any failure is only printed, so callers can call logout at any point, including before a
        // login.
        try{
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    public void publishDialog(final FBPublishData fbd,final FacebookCallback<Sharer.Result> cb){
        // Returns without calling cb, so a caller that has not run init gets no reply at all.
        if(!isInitialized() || fbd == null){
            return;
        }

        final KBFacebookSDK db = this;
        // Passes isLab false, so in test builds the share flow uses the plain lab id.
        this.login(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                    //picture Uri
                    Uri.parse(fbd.getPictureUrl());
                    Uri link = Uri.parse(fbd.getLink());

                    // Only the link is shared; the picture URL is not put into the content.
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(link).build();

                    // The dialog is attached to the activity stored by init.
                    ShareDialog shareDialog = new ShareDialog(db.mActivity);
                    shareDialog.registerCallback(db.mCallBackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            if(cb != null){
                                cb.onSuccess(result);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if(cb != null){
                                cb.onCancel();
                            }
                        }

                        @Override
                        public void onError(FacebookException error) {
                            if(cb != null){
                                cb.onError(error);
                            }
                        }
                    });

                    shareDialog.show(content);
            }

            @Override
            public void onCancel() {
                if(cb != null){
                    cb.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if(cb != null){
                    cb.onError(error);
                }
            }
        }, false);

    }


    /**
     * The context must be an Application instance, or the cast throws ClassCastException.
     */
    public void activateApp(Context context) {
        AppEventsLogger.activateApp((Application)
                context, HBApplication.getInstance().getString(R.string.facebook_app_id));
    }

    public boolean isInitialized(){
        // True only after init(activity) has run and the SDK itself reports that it is
        // initialised.
        return (mActivity != null && FacebookSdk.isInitialized());
    }

    public static boolean isFacebookInstalled() {
        boolean fbInstalled = false;
        try {
            // Checks whether the native Facebook app package is installed; NameNotFoundException
            // leaves the result false.
            HBApplication.getAppContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            fbInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return fbInstalled;
    }
    /**
     * The content is attached to the button only, so sharing happens when the user taps it;
     * context is not used.
     */
    public void shareLink(Context context, ShareButton shareButton, String link , String quote){

        ShareLinkContent shareContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setQuote(quote)
                .build();

        shareButton.setShareContent(shareContent);

    }
    /**
     * Works asynchronously: the button gets its content only after Glide delivers the bitmap, so a
     * tap before that shares nothing new. Failures are only printed.
     */
    public void sharePhoto(Context context, ShareButton shareButton, String imageUrl){

        // 使用 Glide 來將網址圖片變成 Bitmap
        Glide.with(context)
                .asBitmap() // 確保載入為 Bitmap 格式
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        try {
                            // 1. 將 Bitmap 暫時存檔 (儲存在 app_cache_dir/images 資料夾)
                            File cacheDir = new File(context.getCacheDir(), "images");
                            if (!cacheDir.exists()) {
                                // A single-level mkdir is enough because the app cache directory
                                // already exists.
                                cacheDir.mkdir();
                            }
                            // The fixed file name means each share overwrites the image written by
                            // the last one.
                            File file = new File(cacheDir, "share.png");
                            try (FileOutputStream stream = new FileOutputStream(file)) {
                                resource.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            }

                            // 2. 將暫存檔轉為 Content Uri
                            Uri shareUri = FileProvider.getUriForFile(
                                    context,
                                    context.getPackageName() + ".fileprovider",
                                    file
                            );

                            // 3. 建立 SharePhoto 與內容並綁定至按鈕
                            SharePhoto photo = new SharePhoto.Builder()
                                    .setImageUrl(shareUri)
                                    .build();

                            SharePhotoContent content = new SharePhotoContent.Builder()
                                    .addPhoto(photo)
                                    .build();

                            shareButton.setShareContent(content);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }
}
