/*
 * Stand-in for the strongSwan VPN engine (not rebuilt): takes the IPsec profile from its start
 * intent's extras and hands it to VpnStateService; no tunnel device is made.
 */
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;

public class CharonVpnService extends VpnService implements ServiceConnection {
    private Bundle profile;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        profile = intent.getExtras();
        bindService(new Intent(this, VpnStateService.class), this, BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ((VpnStateService.LocalBinder) service).getService().connect(profile);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDestroy() {
        unbindService(this);
    }
}
