/*
 * Drives the Google sign-in flows, a cloud save round trip, and CommonHelper's review, version,
 * notification and share calls under Robolectric. Most checks read the messages logged under the
 * Unity tag. Each test starts from Bridge.freshStart, which clears the helper singletons and
 * builds a new activity, and then initialises both helpers against that activity. Credential
 * sign-in reports later than the call that starts it, so those tests poll with Bridge.await for up
 * to five seconds. The account-chooser path is driven step by step by calling onActivityResult by
 * hand.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** GoogleHelper's sign-in and cloud saves, and CommonHelper's review, version, notifications and share. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Order matters here: the singletons are cleared before Init, so each helper binds to this
        // test's activity and not to one from an earlier test.
        activity = Bridge.freshStart();
        GoogleHelper.Instance().Init(activity);
        CommonHelper.Instance().Init(activity);
    }

    /**
     * Returns the Unity messages that come after the first count, so one later step can be checked
     * on its own. For example, with three earlier messages, unityAfter(3).get(0) is the fourth
     * message. subList throws if count is larger than the list size.
     */
    private List<String> unityAfter(int count) {
        List<String> unity = Bridge.unity();
        return unity.subList(count, unity.size());
    }

    @Test
    public void credentialSignInSendsTheAccountIdThenItsIdToken() throws Exception {
        // Robolectric's AccountManager shadow gets one account of type com.google, so the
        // credential request has an account to return.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@gmail.com", "com.google"));
        GoogleHelper.Instance().googleLogin();

        assertTrue(Bridge.await("Unity", "GoogleLoginSuccess"));
        List<String> unity = Bridge.unity();
        // The account id comes first and the id token second. The token is matched only as
        // non-empty because its value is not fixed.
        assertEquals("BridgeCtrl.LoginSuccess: player@gmail.com", unity.get(0));
        assertTrue(unity.get(1).matches("BridgeCtrl.GoogleLoginSuccess: .+"));

        GoogleHelper.Instance().GoogleLoginOut();
        assertTrue(Bridge.await("GoogleLog", "google注销登录成功"));
    }

    @Test
    public void credentialSignInWithoutAGoogleAccountSendsLoginFail() throws Exception {
        // No account is added, so the request ends in LoginFail, with a reason after the colon.
        GoogleHelper.Instance().googleLogin();

        assertTrue(Bridge.await("Unity", "LoginFail"));
        assertTrue(Bridge.unity().get(0).startsWith("BridgeCtrl.LoginFail: "));
    }

    @Test
    public void chooserSignInSignsIntoFirebaseWithTheChosenAccount() {
        GoogleHelper helper = GoogleHelper.Instance();
        helper.Login();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Login starts the chooser for a result with request code 9001, and onActivityResult must
        // be handed that same code below.
        assertEquals(9001, started.requestCode);

        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@gmail.com");
        // The result is delivered by hand and carries only the account-name extra.
        helper.onActivityResult(9001, Activity.RESULT_OK, chosen);

        List<String> unity = Bridge.unity();
        // The expected order is a 28-character lowercase hex id, then a token, then the chosen
        // email.
        assertTrue(unity.get(0).matches("BridgeCtrl.LoginSuccess: [0-9a-f]{28}"));
        assertTrue(unity.get(1).matches("BridgeCtrl.GoogleLoginSuccess: .+"));
        assertEquals("BridgeCtrl.GoogleEmailSave: player@gmail.com", unity.get(2));

        helper.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent());
        // A cancelled result makes the fourth message a LoginFail.
        assertTrue(unityAfter(3).get(0).startsWith("BridgeCtrl.LoginFail: "));

        helper.LoginOut();
        // Sign-out adds exactly one message after the four earlier ones.
        assertEquals(List.of("BridgeCtrl.LoginOutSuccess: 登出成功"), unityAfter(4));
    }

    @Test
    public void aCloudSaveLoadsBackAndAnUnknownUserHasNone() {
        GoogleHelper helper = GoogleHelper.Instance();
        // A user with nothing saved gets LoadCloudIsEmpty, not a success with an empty body.
        helper.SaveCloud("u1", "{\"gold\":5}");
        helper.LoadCloud("u1");
        helper.LoadCloud("nobody");

        assertEquals(List.of("BridgeCtrl.SaveCloudSuccess: 上传成功", "BridgeCtrl.LoadCloudSuccess: {\"gold\":5}",
                "BridgeCtrl.LoadCloudIsEmpty: no data"), Bridge.unity());
    }

    @Test
    public void reviewVersionNotificationsAndArchiveShare() throws Exception {
        CommonHelper helper = CommonHelper.Instance();
        helper.showComment();
        // The review request is reported under the BaseHelper# tag, not sent to Unity.
        assertNotNull(Bridge.last("BaseHelper#", "showComment: success"));

        assertEquals("1.0.0", helper.GetVersion());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The switch is flipped both ways, which shows that the helper reflects the current
        // setting on each call.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(helper.IsEnableNotification());
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(helper.IsEnableNotification());

        File save = new File(activity.getExternalFilesDir(null), "save.json");
        // The file is written straight under the external files directory, while ArchiveShare is
        // given saves/save.json. The test expects the helper to find this file from that path.
        Files.write(save.toPath(), "{\"gold\":\n5}\n".getBytes(StandardCharsets.UTF_8));
        helper.ArchiveShare("saves/save.json");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shared text is the file content with its line breaks removed, so {"gold":\n5}\n
        // becomes {"gold":5}.
        assertEquals("{\"gold\":5}", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
