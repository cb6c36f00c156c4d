/*
 * Bridges Google sign-in, Firebase Auth and the Firebase Realtime Database to Unity, and reports
 * results as CallUnity messages named after the event. Init must run once before the other
 * methods, because it starts Firebase with App Check, builds the GoogleSignInClient and
 * CredentialManager, and takes the database root. There are two sign-in paths. googleLogin asks
 * CredentialManager for a Google ID token and forwards it from handleSignIn. Login launches the
 * GoogleSignIn intent, whose result comes back through onActivityResult and is exchanged for a
 * Firebase credential before OnLoginGoogleSuccess or OnLoginGoogleFail reports it. SaveCloud and
 * LoadCloud write and read one JSON string under users/<uid>.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GoogleHelper extends BaseHelper
{
    protected String TAG = "GoogleHelper#";
    /**
     * Created lazily by Instance() on its first call and returned on every later call, so all
     * callers share one helper and its Firebase and sign-in objects.
     */
    private static GoogleHelper _ins;
    /**
     * Static and null until Init creates it. googleLogin uses it without a null check, while
     * GoogleLoginOut skips its work when it is still null.
     */
    private static CredentialManager credentialManager;
    /**
     * Reset to false by the cancel listeners in googleLogin and GoogleLoginOut.
     */
    private static boolean oneTapStatus = false;
    /**
     * One worker thread serves both credential retrieval and credential clearing, so their
     * callbacks run one at a time in submission order.
     */
    private static final Executor credentialExecutor = Executors.newSingleThreadExecutor();
    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;
    private DatabaseReference mDatabase;
    /**
     * Request code that pairs the intent started in Login with the result accepted in
     * onActivityResult. Results that carry any other code are ignored there.
     */
    private final int RC_SIGN_IN = 9001;
    /**
     * Top-level database node; each user's save is stored at DataBaseName/<uid>.
     */
    private final String DataBaseName = "users";
    /**
     * Server client ID that both sign-in APIs send, so the returned ID token is issued for this
     * client and can be exchanged with Firebase Auth.
     */
    private final String WebToken = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    public static GoogleHelper Instance()
    {
        if (_ins == null)
        {
            _ins = new GoogleHelper();
        }

        return _ins;
    }


    public void Init(Activity activity)
    {
        super.Init(activity);

        // The default FirebaseApp must exist before FirebaseAppCheck, FirebaseAuth and
        // FirebaseDatabase getInstance are called below, since each of them binds to it.
        FirebaseApp.initializeApp(activity);
        // 获取 FirebaseAppCheck 实例
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();

        // 创建并安装 PlayIntegrityAppCheckProvider
        firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance());

        // 配置 Google 登录
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(WebToken)
                .requestEmail()
                .build();


        // The App Check provider is installed before the Auth and Database instances are taken, so
        // their requests can carry Play Integrity tokens.
        mAuth = FirebaseAuth.getInstance();
        // 创建 Google 登录客户端
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        // Built from the application context, so the manager does not hold on to the activity that
        // Init received.
        credentialManager = CredentialManager.create(activity.getApplicationContext());

        // Root reference; SaveCloud and LoadCloud descend from it with child() on every call.
        mDatabase = FirebaseDatabase.getInstance().getReference();

    }


    /**
     * Requires Init to have run, because credentialManager is dereferenced directly and this
     * method does not check IsInit.
     */
    public  void googleLogin() {

        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)//登录所有账号
                .setAutoSelectEnabled(true)//自动选择
                .setServerClientId(WebToken)
                .build();

        GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption.Builder(WebToken)
                .build();
        // The request holds only signInWithGoogleOption, and the activity is passed with it so the
        // sign-in sheet can appear over it.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();


        CancellationSignal cancellationSignal = new CancellationSignal();
        // The listener resets oneTapStatus only when the signal is cancelled.
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
        });


        // Results arrive on one shared single-thread executor, so handleSignIn and handleFailure run
        // off the main thread.
        credentialManager.getCredentialAsync(activity, request, cancellationSignal, credentialExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignIn(result);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        handleFailure(e);
                    }
                });
    }

    /**
     * Dispatches on the runtime type of the returned credential. Only a CustomCredential whose
     * type string matches the Google ID token type produces Unity messages; every other outcome is
     * only logged.
     */
    public void handleSignIn(GetCredentialResponse result) {
        Credential credential = result.getCredential();
        if (credential instanceof PublicKeyCredential) {
            String responseJson = ((PublicKeyCredential) credential).getAuthenticationResponseJson();

        } else if (credential instanceof PasswordCredential) {
            String username = ((PasswordCredential) credential).getId();
            String password = ((PasswordCredential) credential).getPassword();

        } else if (credential instanceof CustomCredential) {

            // CustomCredential can wrap several credential kinds, so the type string is compared
            // before the Bundle is parsed as a Google ID token.
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                Bundle data = ((CustomCredential) credential).getData();
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(data);

                String id = googleIdTokenCredential.getId();

                String idToken = googleIdTokenCredential.getIdToken();

                // On this path LoginSuccess carries the credential's id rather than a Firebase
                // UID, unlike OnLoginGoogleSuccess. Two messages are sent: the id first and then
                // the raw ID token.
                CallUnity("LoginSuccess",id);
                CallUnity("GoogleLoginSuccess",idToken);

            } else {
                Log.e("GoogleLog", "Unexpected type of credential");
            }
        } else {

            Log.e("GoogleLog", "Unexpected type of credential");
        }
    }
    /**
     * Runs on credentialExecutor and ends in OnLoginGoogleFail, so Unity receives LoginFail with
     * the exception's string form as the message.
     */
    private void handleFailure(GetCredentialException e) {
        Logger logger = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
        logger.log(Level.SEVERE,"Error getting (or preparing) credential: "+e);
        OnLoginGoogleFail(String.valueOf(e));
    }
    /**
     * Clears the state that CredentialManager keeps for this app. The result is only logged and no
     * Unity message is sent, and nothing happens when Init has not created credentialManager.
     */
    public void GoogleLoginOut() {
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();

        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                if (oneTapStatus) {
                    oneTapStatus = false;
                }
               Log.e("GoogleLog","Preparing credentials with Google was cancelled.");
            }
        });

        if(credentialManager!=null){
            credentialManager.clearCredentialStateAsync(
                    clearRequest,
                    cancellationSignal,
                    credentialExecutor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                            Log.e("GoogleLog","google注销登录成功");
                        }

                        @Override
                        public void onError(@NonNull ClearCredentialException e) {
                            Log.e("GoogleLog","注销出错"+e);
                        }
                    }
            );
        }

    }

    /**
     * Starts the older GoogleSignIn flow. The result arrives only if the host activity forwards
     * its onActivityResult to this helper's onActivityResult.
     */
    public void Login()
    {
        if (!IsInit()) return;
        LogD("Login");
        // The intent is built from the options set in Init, which request the ID token for
        // WebToken and the email address.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out of the GoogleSignInClient only; the FirebaseAuth session is left as it is.
     */
    public void LoginOut()
    {
        if (!IsInit()) return;

        LogD("LogOut");

        // onComplete runs for success and failure alike, so it sends LoginOutSuccess only for a
        // successful task. A failure sends LoginOutFail.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) return;
                        LogD("LogOutSuccess");
                        CallUnity("LoginOutSuccess","登出成功");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LogD("LogOutFail");
                        CallUnity("LoginOutFail","登出失败");
                    }
                });
    }

    /**
     * Turns the Google ID token into a Firebase AuthCredential; the access token argument is null
     * because only the ID token is used. The listener is registered with the activity, so it is
     * scoped to that activity's lifecycle.
     */
    private void FirebaseAuthWithGoogle(GoogleSignInAccount acct){
        AuthCredential authCredential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        mAuth.signInWithCredential(authCredential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                 // Success goes to OnLoginGoogleSuccess, which reads the signed-in UID from mAuth;
                 // failure sends LoginFail with a fixed message.
                 if (task.isSuccessful()) {
                    LogD("signInWithCredential:success");
                    mAuth.getCurrentUser();
                     OnLoginGoogleSuccess(acct);
                } else {
                    LogD("signInWithCredential:failure,"+task.getException());
                    OnLoginGoogleFail("signInWithCredential fail!");
                }
            }
        });
    }


    /**
     * Called only after signInWithCredential succeeds, so mAuth.getUid() should return the new
     * Firebase user's UID.
     */
    private void OnLoginGoogleSuccess(GoogleSignInAccount acct)
    {

        String firebaseUID = mAuth.getUid();
        String idToken = acct.getIdToken();
        String email =acct.getEmail();
        LogD("登录成功:" + firebaseUID);

        // A null or empty UID is treated as a failed login, and none of the three success messages
        // is sent.
        if (firebaseUID == null||firebaseUID.isEmpty())
        {
            OnLoginGoogleFail("Get UserID is null!");
            return;
        }

        // Sent in this order: Firebase UID, then the Google ID token, then the account email.
        CallUnity("LoginSuccess",firebaseUID);
        CallUnity("GoogleLoginSuccess",idToken);
        CallUnity("GoogleEmailSave",email);
    }

    /**
     * Shared failure path for both sign-in flows; it logs the message and forwards it unchanged as
     * LoginFail.
     */
    private void OnLoginGoogleFail(String msg)
    {
        LogD("登录失败:" + msg);
        CallUnity("LoginFail", msg);
    }



    /**
     * Does nothing before Init. The uid picks the node, and json is stored there as a single
     * string value, replacing whatever that node held before.
     */
    public void SaveCloud(String uid,String json)
    {
        if (!IsInit()) return;

        LogD("开始云存档:" + uid+" "+json);

        // The completion listener only logs. Unity is told through the success and failure
        // listeners, and a cancelled write is only logged.
        mDatabase.child(DataBaseName).child(uid).setValue(json)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        LogD("onComplete");
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        LogD("存档上传成功");
                        SaveCloudCall(true);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LogD("存档上传失败："+e.toString());
                        SaveCloudCall(false);
                    }
                }).addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {

                        LogD("存档上传取消");

                    }
                });
    }

    /**
     * Maps the write outcome to one of two Unity messages, with true giving SaveCloudSuccess and
     * false giving SaveCloudFail.
     */
    private void SaveCloudCall(boolean complete)
    {
        if (complete)
        {
            CallUnity("SaveCloudSuccess", "上传成功");
        }
        else
        {
            CallUnity("SaveCloudFail","上传失败！");
        }
    }

    /**
     * Does nothing before Init. It performs a one-time read of the current value rather than
     * attaching a live listener.
     */
    public void LoadCloud(String uid)
    {
        if (!IsInit()) return;

        LogD("开始云读档:" + uid);
        // Reads the same users/<uid> node that SaveCloud writes. A failed read is reported to
        // Unity by onFailure and a cancelled one by onCanceled, so LoadCloudFail is sent once.
        mDatabase.child(DataBaseName).child(uid).get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (!task.isSuccessful()) {
                    LogD("云存档读取失败:"+task.getException());
                }
                else {
                    // A node that does not exist has a null value, which String.valueOf turns into
                    // the text null; that case is reported as LoadCloudIsEmpty instead of
                    // LoadCloudSuccess.
                    String temp = String.valueOf(task.getResult().getValue());
                    if(temp==null|| temp == "null"){
                        LogD("云存档读取为null");

                        CallUnity("LoadCloudIsEmpty","no data");
                    }else{
                        LogD("云存档读取成功:"+temp);
                        // Unity receives the stored value as text, which for a value written by
                        // SaveCloud is the original JSON string.
                        CallUnity("LoadCloudSuccess",temp);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                CallUnity("LoadCloudFail","读取失败2");
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                CallUnity("LoadCloudFail","读取取消");
            }
        });
    }

    /**
     * Must be called by the host activity with its own results. It acts only on RC_SIGN_IN and
     * does nothing before Init.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!IsInit()) return;

        if (requestCode == RC_SIGN_IN) {
            // Extracts the account from the returned intent. getResult throws ApiException when
            // the sign-in failed or was dismissed, and the catch below reports it as LoginFail.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google sign-in successful
                // 获取 Google 账户信息
                GoogleSignInAccount account = task.getResult(ApiException.class);
                LogD("Google sign in success :" + account.getId());

                // 使用 Google 账户信息进行 Firebase 登录
                FirebaseAuthWithGoogle(account);

            } catch (ApiException e) {
                // Google sign-in failed
                // 登录失败，处理错误
                LogD("Google sign in failed :" + e);
                // The exception text becomes the LoginFail message sent to Unity.
                OnLoginGoogleFail(e.toString());
            }
        }
    }

    // Logs the call through SafeDK and starts the activity unless the intent is null
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent,
            int requestCode) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // The request code is passed through unchanged, so RC_SIGN_IN comes back to
        // onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }
}
