/*
 * Stand-in for the strongSwan VPN engine (not rebuilt): holds the tunnel's state, which
 * CharonVpnService moves, and tells each listener of every change on the main thread.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    /**
     * ErrorState has just two values in this stub, unlike strongSwan, which also reports causes
     * such as failed authentication or an unreachable server.
     */
    public enum ErrorState { NO_ERROR, GENERIC_ERROR }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    /** Called by CharonVpnService with the profile it was started with. */
    void connect(Bundle profile) {
        boolean complete = profile != null && profile.getString("gateway") != null
                && profile.getString("username") != null && profile.getString("password") != null;
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        setState(complete ? State.CONNECTED : State.CONNECTING, complete ? ErrorState.NO_ERROR : ErrorState.GENERIC_ERROR);
    }

    public void disconnect() {
        setState(State.DISCONNECTING, ErrorState.NO_ERROR);
        stopService(new Intent(this, CharonVpnService.class));
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    private void setState(final State newState, final ErrorState newErrorState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = newState;
                errorState = newErrorState;
                for (VpnStateListener listener : new ArrayList<>(listeners)) {
                    listener.stateChanged();
                }
            }
        });
    }
}
