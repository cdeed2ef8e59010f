package com.evrizo.mobile.android.carddav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import carddav.CarddavAuthenticator;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class CarddavAccountAuthService extends Service {
    private CarddavAuthenticator authenticator;


    public CarddavAccountAuthService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The authenticator is created in onCreate, which the system runs before any onBind.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        // Create a new authenticator object
        authenticator = new CarddavAuthenticator(this);
    }
}
