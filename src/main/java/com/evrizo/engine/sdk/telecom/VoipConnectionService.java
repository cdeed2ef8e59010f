/*
 * Wraps the engine's calls in Telecom connections so that the system Telecom framework can manage
 * them. onCreate gets the shared Engine and signs it in, and both create callbacks later read that
 * same engine field. An outgoing request becomes a VoipCallConnection built from the dialed
 * address and an optional display name. An incoming request is accepted only when it targets this
 * service's own component and carries the call-id extra; it is then bound to the engine call with
 * that id. A request whose id already has a connection here is refused by returning null.
 */
package com.evrizo.engine.sdk.telecom;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.EngineFactory;

import java.util.Collection;

@TargetApi(Build.VERSION_CODES.M)
public class VoipConnectionService  extends ConnectionService {
    private final String LOG_TAG = VoipConnectionService.class.getSimpleName();
    private Engine engine;
    /**
     * Extras key that carries the engine call's unique id from addNewIncomingCall to
     * onCreateIncomingConnection. TelecomConnectionServiceImpl writes it, and both this service's
     * lookup and its duplicate check read it.
     */
    public static final String VOIP_CONNECTION_SERVICE_CALL_ID = "VOIP_CONNECTION_SERVICE_CALL_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        engine = EngineFactory.getInstance(this.getApplicationContext());
        engine.autoSignIn();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Connection createConnection(ConnectionRequest request) {
        // Callers reach this only after confirming that the key is present, so the id is the one
        // the engine call was announced with.
        Call call = engine.getCallService().getCall(request.getExtras().getString(VOIP_CONNECTION_SERVICE_CALL_ID));
        Connection connection =  new VoipCallConnection(engine, call);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(call.getRemotePartyDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
        // Every connection created here starts as audio only, whatever the request asked for.
        connection.setVideoState(VideoProfile.STATE_AUDIO_ONLY);

        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LogUtils.d(LOG_TAG, "onCreateOutgoingConnection : " + request.getAddress() + " , " + request.getExtras().toString());
        // Reads the same "displayName" key that placeCall puts in the outgoing call extras; if the
        // key is absent, the value is null.
        String displayName = request.getExtras().getString("displayName");

        // The scheme-specific part drops the scheme, so tel:5551234 gives 5551234 and
        // sip:alice@host gives alice@host.
        Connection connection = new VoipCallConnection(engine, request.getAddress().getSchemeSpecificPart(), displayName);
        Bundle extras = new Bundle();
        extras.putString("number", request.getAddress().getSchemeSpecificPart());

        connection.setExtras(extras);
        return connection;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LogUtils.d(LOG_TAG, "onCreateIncomingConnection : " + request.getAddress() + " , " + request.getExtras().toString());
        // Component that the request's account handle must match; requests for any other component
        // get null.
        ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), VoipConnectionService.class.getName());

        PhoneAccountHandle handle = request.getAccountHandle();
       if (handle != null && componentName.equals(handle.getComponentName()) && request.getExtras().containsKey(VOIP_CONNECTION_SERVICE_CALL_ID)) {
           Collection<Connection> connections = null;
           try {
               connections = getAllConnections();

               // ignore the request if a connection for this call already exists
               for (Connection connection : connections) {
                   // The cast holds because both create paths in this service produce only
                   // VoipCallConnection instances.
                   Call call = ((VoipCallConnection) connection).getCall();

                   if (call.getUniqueId().equals(request.getExtras().getString(VOIP_CONNECTION_SERVICE_CALL_ID))) {
                       return null;
                   }
               }
           }
           catch (NullPointerException e) {
               LogUtils.e(LOG_TAG, "onCreateIncomingConnection : " + Log.getStackTraceString(e));
               e.printStackTrace();
               return null;
           }
           LogUtils.e(LOG_TAG, request.getExtras().toString());
           return createConnection(request);

       }

        // A request for another account or without the call-id extra yields no connection.
        return null;
    }
}
