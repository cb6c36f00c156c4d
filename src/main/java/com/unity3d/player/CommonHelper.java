/*
 * Singleton of Unity-callable utilities that share the activity stored by Init, so any method that
 * touches activity needs Init first. Init starts an asynchronous Play in-app review request and
 * caches the resulting ReviewInfo. showComment launches the review flow only after that request
 * has succeeded, so an earlier call does nothing. The other methods read the app version and
 * notification state, pass privacy, AB-test and status values through to HwAdsInterface, share a
 * saved archive file as plain text, and return the Adjust ad id to Unity asynchronously.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnAdidReadListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.hw.hwadssdk.HwAdsInterface;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CommonHelper extends BaseHelper {
    private static CommonHelper _ins;

    public static CommonHelper Instance(){
        if (_ins == null){
            _ins = new CommonHelper();
        }
        return _ins;
    }

    protected String TAG = "CommonHelper#";

    @Override
    public void Init(Activity act) {
        super.Init(act);

        manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The listener runs later. Until it succeeds, and for good if it fails, reviewInfo stays
        // null.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
                LogD("init: get reviewInfo success"+ Thread.currentThread().getId() );
            }else{
                LogD("init: get reviewInfo failed");
            }
        });
    }

    private ReviewManager manager;
    private ReviewInfo reviewInfo;
    public void showComment(){

        LogD("showComment: ");
        if (manager == null){
            return;
        }

        // Returns quietly when the review request has not finished or has failed, so the review
        // dialog is never launched without a ReviewInfo.
        if(reviewInfo == null){
            return;
        }

        Task<Void> flow = manager.launchReviewFlow(activity,reviewInfo);
        flow.addOnCompleteListener(task -> {
            if (task.isSuccessful())
                LogD("showComment: success");
            else
                LogD("showComment: failed");
        });
    }

    /**
     * Returns the versionName of this app's own package; if the package lookup throws
     * NameNotFoundException, it returns an empty string.
     */
    public String GetVersion() { // get version
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean IsEnableNotification()
    {
        // Reports whether notifications are enabled for this app, using the activity stored by
        // Init as the context.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public boolean IsPrivacySettingsButtonEnabled(){
        return HwAdsInterface.isPrivacySettingsButtonEnabled();
    }

    public void ResetPrivacySettings(){
        HwAdsInterface.presentCMPForm();
    }

    public String GetHwAttributionValue() {
        return HwAdsInterface.HwAttributionValue();
    }

    public void SetABTestValue(String abtestValue) {
        //空实现
    }

    public String GetHwABTestValue() {
        Log.d("Unity", "GetHwABTestValue Call");
        String ret = HwAdsInterface.HwABTestValue();
        Log.d("Unity", "GetHwABTestValue Result:" + ret);
        return ret;
    }

    public void SetUserABTestGetState(boolean getABTestState){
          // Maps the boolean to the strings that HwAdsInterface receives: true becomes "yes" and
          // false becomes "no".
          String value = "no";
          if (getABTestState) {
              value = "yes";
          }
          HwAdsInterface.HwAnalyticsUserABTestState(value);
    }

    public void ArchiveShare(String archivePath){

        Log.d("ArchiveShare",archivePath);
        String archiveJson = new String();

        try {
            // Only the last path segment is kept, and the file is opened in the app's external
            // files directory. Example: "saves/slot1.json" opens slot1.json there.
            String[] pathList = archivePath.split("/");
            File file = new File(activity.getExternalFilesDir(null), pathList[pathList.length-1]);

            //读取存档文件内容
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String str = null;
                StringBuffer sb = new StringBuffer();
                // readLine strips line endings, so the lines are joined with no separators between
                // them.
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                archiveJson = sb.toString();
            }
        } catch (Exception e) {
            Log.e("ArchiveShare", e.toString());
            return;
        }

        Log.d("ArchiveShare Json",archiveJson);

        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT,archiveJson);
        intent.setType("text/plain");
        // The text is sent through a chooser with a title, and the start goes through the wrapper
        // below.
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity,Intent.createChooser(intent, "发送存档到"));
    }

    public void GetAdjustAdid(){
        // The ad id arrives in a callback and is forwarded to Unity as OnGetAdjustAdid; if it is
        // null, CallUnity sends an empty string.
        Adjust.getAdid(new OnAdidReadListener()
        {
            @Override
            public void onAdidRead(String adid)
            {
                Log.i(TAG,"onAdidRead: " + adid);
                CallUnity("OnGetAdjustAdid", adid);
            }
        });
    }

    public void SetHotfix_version(String value){
        HwAdsInterface.setHotfix_version(value);
    }

    public void SetRemoveAdsStatus(boolean _isRemoveAds){
        Log.i(TAG,"SetRemoveAdsStatus: " + _isRemoveAds);
        HwAdsInterface.setRemoveAdsStatus(_isRemoveAds);
    }

    public void TrackRewardButtonClick(String _buttonKeyValue){
        Log.i(TAG,"TrackRewardButtonClick: " + _buttonKeyValue);
        HwAdsInterface.trackRewardButtonClick(_buttonKeyValue);
    }

    public String GetFireBaseABTestValue(){
        String abtest = HwAdsInterface.HwFirebaseABTestValue();
        Log.i(TAG,"GetFireBaseABTestValue: " + abtest);
        return abtest;
    }

    /**
     * Logs the call, then starts the activity; a null intent is ignored.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
