/*
 * Drives the single screen of a VPN client: it binds to the strongSwan VpnStateService to track
 * tunnel state, fetches a server list through HatVPNService on a background thread, and starts
 * CharonVpnService with the profile Bundle of the selected server. Account and server-list
 * callbacks are relayed as message codes to handler, which updates the ServerAdapter or calls
 * connect on the main thread. The connect button reads last_state, recorded by the latest
 * sendVPNStatus call, to choose between disconnecting, ignoring the press, or activating the
 * account and connecting. When an interstitial ad is ready it is shown first, and its close
 * listener re-enters the button handler.
 */
package com.lorrilio.freegate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilio.freegate.animation.LoadActivityIndicatorView;
import com.lorrilio.freegate.hat.HatVPNService;
import com.lorrilio.freegate.hat.HatVPNServiceDelegate;
import com.lorrilio.freegate.ui.ServerAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * Acts both as the VpnStateService listener, through stateChanged, and as the HatVPNService
 * delegate, through the vpnServer_ callbacks.
 */
public class MainActivity extends AppCompatActivity implements VpnStateService.VpnStateListener, HatVPNServiceDelegate {
    private ServerAdapter listAdapter;
    private View btnView;
    private LoadActivityIndicatorView loadingView;
    private ListView serverListView;
    private View viewNeedFlip;
    private VpnStateService mService;
    private Bundle mProfileInfo;
    HatVPNService hatVPNAccountService;
    /**
     * Read only by handler code 2, which dismisses it, clears it and connects only while it is
     * non-null.
     */
    private KProgressHUD hud = null;
    boolean needConnectWhenAccountGot = false;
    private TextView buttonTitleView;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Stays null until the first sendVPNStatus call, and btn_connect_pressed treats null like
     * DISABLED, so an early press goes down the connect path.
     */
    VpnStateService.State last_state;
    private AdView mAdView;
    private View bgView;

    /**
     * Set in onCreate, so getInstance returns null before the first onCreate and otherwise the
     * most recently created activity.
     */
    static MainActivity instance = null;
    public static MainActivity getInstance(){
        return MainActivity.instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        onCreateVPNService();

        initAds();
    }

    @Override
    protected void onDestroy() {
        // mService is null until onServiceConnected runs and again after onServiceDisconnected, so
        // the listener is removed only when one was registered.
        if (mService != null){
            mService.unregisterListener(this);
        }
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * An overload with no arguments that always opens the private preferences file named
     * "MyPreferences".
     */
    public SharedPreferences getSharedPreferences(){
        return this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Three cases: CONNECTED disconnects, CONNECTING or DISCONNECTING ignores the press, and any
     * other state, null included, starts a connection. The view argument is not read, which lets
     * the interstitial close listener call this with null.
     */
    public void btn_connect_pressed(View view) {
        if (last_state == VpnStateService.State.CONNECTED){
            mService.disconnect();
        }else  if (last_state == VpnStateService.State.CONNECTING||last_state == VpnStateService.State.DISCONNECTING){
            return;
        }else{
            // A loaded interstitial takes the place of connecting here; its onAdClosed listener
            // calls this method again to carry on with the press.
            if (mInterstitialAd != null &&mInterstitialAd.isLoaded()){
                mInterstitialAd.show();
            }else{
                // The callback runs on OkHttp's thread. A failed request does nothing, and only a
                // successful HTTP status leads to connect.
                hatVPNAccountService.activeAccount(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        if (response.isSuccessful()){
                            MainActivity.this.connect();
                        }
                    }
                });
            }
        }
    }

    /**
     * VpnService.prepare returns an Intent when the user has not yet allowed this app to run a
     * VPN, and null when permission is already held. In that case onActivityResult is called
     * directly with RESULT_OK, so both paths start the service in one place. Any exception, for
     * example from building the profile Bundle, is printed and swallowed, leaving the tunnel
     * untouched.
     */
    public void connect(){
        try {
            mProfileInfo = listAdapter.getVPNBundle();
            Log.i(">>>>>>>>>>>>", "状态改变"+mProfileInfo.toString());
            Intent intent = VpnService.prepare(MainActivity.this);
            if(intent!=null){
                startActivityForResult(intent, 0);
            }
            else{
                onActivityResult(0, Activity.RESULT_OK, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void stateChanged(){
        sendVPNStatus(null);
    }

    /**
     * Maps the service state to the button label and the colour of bgView's background, which must
     * be a GradientDrawable or the cast throws. DISCONNECTING changes the label only when the
     * previous state was CONNECTED, so it needs last_state still holding the old value; that is
     * why the assignment comes last. Any error state other than NO_ERROR makes it disconnect the
     * tunnel.
     */
    public void sendVPNStatus(Context context){
        VpnStateService.State state = mService.getState();
        VpnStateService.ErrorState errorState = mService.getErrorState();
        Log.i(">>>>>>>>>>>>", "状态改变"+state.toString());
        if (state == VpnStateService.State.DISABLED) {
            loadingView.setVisibility(View.INVISIBLE);
            buttonTitleView.setText(R.string.connect_vpn);
            GradientDrawable roundCorner = (GradientDrawable) bgView.getBackground();
            roundCorner.setColor(getResources().getColor(R.color.disconnected));

        }else if (state == VpnStateService.State.CONNECTED) {
            loadingView.setVisibility(View.INVISIBLE);
            buttonTitleView.setText(R.string.disconnect_vpn);
            GradientDrawable roundCorner = (GradientDrawable) bgView.getBackground();
            roundCorner.setColor(getResources().getColor(R.color.connected));
        }else if (state == VpnStateService.State.DISCONNECTING) {
            if(last_state==VpnStateService.State.CONNECTED) {
                buttonTitleView.setText(R.string.disconnecting);
                GradientDrawable roundCorner = (GradientDrawable) bgView.getBackground();
                roundCorner.setColor(getResources().getColor(R.color.processing));
            }
        }else if ( state == VpnStateService.State.CONNECTING) {
            buttonTitleView.setText(R.string.connecting);
            GradientDrawable roundCorner = (GradientDrawable) bgView.getBackground();
            roundCorner.setColor(getResources().getColor(R.color.processing));
        }
        if (errorState != VpnStateService.ErrorState.NO_ERROR){
            if (mService !=null){
                mService.disconnect();
            }
        }
        last_state = state;
    }

    /**
     * Binding is requested before the views are looked up, but onServiceConnected arrives later on
     * the main thread. By then loadingView, buttonTitleView and bgView are set, which
     * sendVPNStatus needs.
     */
    private void onCreateVPNService() {

        bindService(new Intent(this, VpnStateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        this.loadingView = findViewById(R.id.loadActivityViewId);
        this.viewNeedFlip = findViewById(R.id.viewNeedFlipId);
        this.btnView = findViewById(R.id.connect_button_id);
        bgView = findViewById(R.id.bgView);
        buttonTitleView = findViewById(R.id.button_title_textview);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_connect_pressed(v);
            }
        });
        this.serverListView = findViewById(R.id.servers_list_viewId);

        hatVPNAccountService = new HatVPNService(this,this);
        showMessage(hatVPNAccountService.defaults.getAll().toString());
        // The saved server index defaults to 0 when the "index_server_list" key is absent, and it
        // is handed to the adapter before the list is loaded.
        hatVPNAccountService.indexServer = hatVPNAccountService.defaults.getInt("index_server_list",0);
        listAdapter = new ServerAdapter(this,serverListView);
        listAdapter.setIndexServer(hatVPNAccountService.indexServer);
        // The list request runs off the main thread, and its result comes back through
        // vpnServer_didGetVPNServerList as handler code 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
              hatVPNAccountService.getServersList();
            }
        }).start();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        // Pushing the current state straight after registering makes the button match a tunnel
        // that was already up before the activity was bound.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            // register callback to be informed about changes
            mService.registerListener(MainActivity.this);
            // initial mService status
            sendVPNStatus(null);
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK && mProfileInfo != null){
            Log.i(">>>>>>>>>>>>", "启动vpn连接服务");
            Intent intent = new Intent(this, CharonVpnService.class);
            intent.putExtras(mProfileInfo);
            startService(intent);
        }

    }
    @Override
    public void vpnServer_didGetVPNServerList(HatVPNService sender, JSONArray arr) {
        handler.sendEmptyMessage(1);
    }

    @Override
    public void vpnServer_didGetVPN(HatVPNService sender, JSONObject json) {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void vpnServer_errorMessage(HatVPNService sender, String error) {
        handler.sendEmptyMessage(3);
    }

    /**
     * Created from a field initializer of the activity, so it is bound to the main looper and runs
     * UI work there. Codes 1 to 3 come from the delegate methods. Code 12 connects with no hud
     * check, while code 2 connects only when hud is set.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.i("<<<<<<<","消息:"+what);
            if (what == 1){
                listAdapter.setVPNService(hatVPNAccountService);
                listAdapter.notifyDataSetChanged();
            }else if (what == 2){
                if (hud!=null){
                    hud.dismiss();
                    hud = null;
                    connect();
                }
            }else if (what == 3){
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("连接/断开")
                        .setMessage("功能暂未实现")
                        .setPositiveButton("确定",null)
                        .show();
            }
            if (what == 11){

            }else if (what == 12){
                connect();
            }else if (what == 13){
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("连接/断开")
                        .setMessage("功能暂未实现")
                        .setPositiveButton("确定",null)
                        .show();
            }
            super.handleMessage(msg);
        }
    };

    public void btn_uuid_test(View view){
    }

    private void copyAssets(String vpnClientTools) throws IOException {
        // Copies an asset to a file of the same name under getFilesDir.
        File toDir = new File(getFilesDir(), vpnClientTools);
        InputStream is = getAssets().open(vpnClientTools);
        // The copy is skipped when the existing file's length equals is.available(), the stream's
        // estimate of the bytes left to read.
        if (toDir.exists() && toDir.length() == is.available()){
            return ;
        }
        OutputStream os = new FileOutputStream(toDir);
        byte[] buffer = new byte[1024];
        // Reads up to 1024 bytes per pass and stops once read returns -1 at the end of the stream,
        // or 0. A 3000-byte asset is written as 1024, 1024 and 952 bytes.
        for (int n = is.read(buffer); n > 0; n = is.read(buffer)){
            os.write(buffer, 0, n);
        }
        os.flush();
        is.close();
        os.close();
    }
    private void initAds() {
        // Keeps the part of the banner unit id before the first '/', so "A/B" gives "A", and
        // passes it to MobileAds.initialize. An id with no '/' makes indexOf return -1 and
        // substring throw.
        String ad_id = getResources().getString(R.string.banner_ad_unit_id);
        ad_id = ad_id.substring(0,ad_id.indexOf("/"));
        showMessage(ad_id);
        MobileAds.initialize(this,ad_id);
        mAdView = findViewById(R.id.adView);
        // Each ad request in this class adds the same test device id.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("DC2713B17AFBCC4A9D20D0B2FD20EE70").build();
        mAdView.loadAd(adRequest);
        // These banner callbacks only log.
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                Log.i("----","onAdLoaded");
                // Code to be executed when an ad finishes loading.
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("----","onAdFailedToLoad:"+errorCode);
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                Log.i("----","onAdOpened");
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("----","onAdLeftApplication");
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                Log.i("----","onAdClosed");
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest interstitialRequest = new AdRequest.Builder().addTestDevice("DC2713B17AFBCC4A9D20D0B2FD20EE70").build();
        mInterstitialAd.loadAd(interstitialRequest);

        // The close listener resumes the connect press through btn_connect_pressed(null). It then
        // loads a fresh interstitial, because an ad that has been shown cannot be shown again.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                showMessage("插页广告：onAdClosed");
                btn_connect_pressed(null);
                if (mInterstitialAd.isLoaded()){
                    showMessage("插页广告已经加载");
                }else{
                    showMessage("插页广告已被使用过");
                }
                mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("DC2713B17AFBCC4A9D20D0B2FD20EE70").build());
            }
        });



        // The rewarded video is loaded once at startup, and its listener only logs events through
        // showMessage.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                showMessage("onRewarded! currency: " + rewardItem.getType() + "  amount: " +
                        rewardItem.getAmount());
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                showMessage("onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                showMessage("onRewardedVideoAdClosed");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                showMessage("onRewardedVideoAdFailedToLoad错误代码:"+errorCode);
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                showMessage("onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdOpened() {
                showMessage("onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                showMessage("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        loadRewardedVideoAd();
    }
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getResources().getString(R.string.reward_ad_video_ad_id),
                new AdRequest.Builder().addTestDevice("DC2713B17AFBCC4A9D20D0B2FD20EE70").build());
    }
    /**
     * Writes msg only to logcat at info level; nothing is shown to the user.
     */
    private void showMessage(String msg){
        Log.i("-------",msg);
    }

}
