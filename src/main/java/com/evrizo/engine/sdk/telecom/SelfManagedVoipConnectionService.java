/*
 * Builds a VoipCallConnection for each request from Telecom. An incoming request is matched to an
 * existing engine call by its unique id. An outgoing request makes the connection place a new
 * engine call to the request's number. When Telecom cannot create a connection, the matching
 * incoming engine call is declined, or the call service is told the outgoing number failed.
 */
package com.evrizo.engine.sdk.telecom;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.EngineFactory;

/**
 * Self-managed ConnectionService: incoming requests carry the engine call's unique id under
 * "callUniqueId" (SelfManagedTelecomConnectionServiceImpl.onCallCreated); outgoing requests are
 * calls placed through SelfManagedTelecomConnectionServiceImpl.placeCall.
 */
@TargetApi(Build.VERSION_CODES.O)
public class SelfManagedVoipConnectionService extends ConnectionService {
    private static final String TAG = "SelfManagedVoipConnectionService";
    /**
     * Set in onCreate, which runs before Telecom asks this service for any connection.
     */
    private Engine engine;

    @Override
    public void onCreate() {
        super.onCreate();
        engine = EngineFactory.getInstance(getApplicationContext());
        // Signs the engine in, because the engine calls requested next are looked up or placed
        // through it.
        engine.autoSignIn();
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        String uniqueId = request.getExtras().getString("callUniqueId");
        Call call = engine.getCallService().getCall(uniqueId);
        LogUtils.d(TAG, "onCreateIncomingConnection : " + uniqueId);
        // If the id is unknown, for example because the call has already ended, Telecom gets a
        // failed connection with the ERROR cause.
        if (call == null) {
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }
        VoipCallConnection connection = new VoipCallConnection(engine, call);
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // Prefers the address from the extras and falls back to the request's own address when it
        // is absent.
        Uri address = request.getExtras().getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS);
        connection.setAddress(address != null ? address : request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(call.getRemotePartyDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // The scheme-specific part of an address such as "tel:1234" is "1234".
        String number = request.getAddress().getSchemeSpecificPart();
        LogUtils.d(TAG, "onCreateOutgoingConnection : " + number);
        // This constructor places the engine call itself and disconnects at once if placing fails.
        VoipCallConnection connection = new VoipCallConnection(engine, number, request.getExtras().getString("displayName"));
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Call call = engine.getCallService().getCall(request.getExtras().getString("callUniqueId"));
        LogUtils.e(TAG, "onCreateIncomingConnectionFailed");
        // Telecom refused the connection, so the engine call is declined. A call the engine no
        // longer knows is skipped.
        if (call != null) {
            call.decline();
        }
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LogUtils.e(TAG, "onCreateOutgoingConnectionFailed");
        // Reports the number whose outgoing call Telecom could not take.
        engine.getCallService().telecomCallFailed(request.getAddress().getSchemeSpecificPart());
    }
}
