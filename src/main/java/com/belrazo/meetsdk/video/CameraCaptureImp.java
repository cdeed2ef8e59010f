/*
 * Controls local camera capture by passing start and stop requests to the AVProvider of the owning
 * video provider. Every method except setLocalVideoTrack first checks that the video component is
 * valid: getters return null when it is not, and the switch methods fail with error 260. The local
 * track is supplied from outside through setLocalVideoTrack, and switchOffCamera fails with error
 * 1284 while it is null. toAvCallback adapts AVProvider results to the SDK's ApiCallback.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

public class CameraCaptureImp implements CameraCapture {

    private static final String TAG = "CameraCaptureImp";

    private MxVideoProviderImp videoProvider;
    /**
     * Front until switchOnCamera records a requested source.
     */
    private VideoCaptureSource captureSource = VideoCaptureSource.Front;
    private VideoTrack localVideoTrack;

    public CameraCaptureImp(MxVideoProviderImp videoProvider) {
        this.videoProvider = videoProvider;
    }

    @Override
    public VideoCaptureSource getCaptureSource() {
        if(!videoProvider.isComponentValid())
            return null;

        return captureSource;
    }

    @Override
    public VideoTrack getLocalVideoTrack() {
        if(!videoProvider.isComponentValid())
            return null;

        return localVideoTrack;
    }

    @Override
    public void switchOffCamera(ApiCallback<Void> callback) {
        if(!videoProvider.isComponentValid()){
            if(callback != null)
                callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "switchOffCamera, video component not valid");
            return;
        }
        // This checks only the field set through setLocalVideoTrack; nothing in this class clears
        // it after the camera is stopped.
        if(localVideoTrack == null){
            if(callback != null)
                callback.onFailed(SessionErrorImp.getError(1284));
            Log.e(TAG, "switchOffCamera, video camera has not been turned on");
            return;
        }
        Log.d(TAG, "switchOffCamera");
        videoProvider.getAvProvider().stopMyVideo(toAvCallback(callback));
    }

    @Override
    public void switchOnCamera(VideoCaptureSource captureSource, ApiCallback<Void> callback) {
        if(!videoProvider.isComponentValid()){
            if(callback != null)
                callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "switchOnCamera, video component not valid");
            return;
        }

        Log.d(TAG, "switchOnCamera, source=" + captureSource);
        // Stored before the start result is known, so getCaptureSource reports the last requested
        // source even if starting fails.
        this.captureSource = captureSource;
        videoProvider.getAvProvider().startMyVideo(this.captureSource.getValue(),
                toAvCallback(callback));

    }

    private static AVProvider.ApiCallback toAvCallback(final ApiCallback<Void> callback) {
        // A null callback becomes a null AVProvider callback, and that null is what gets passed on
        // to AVProvider.
        return (callback != null) ? new AVProvider.ApiCallback() {
            @Override
            public void onFailed(AVProvider.AVErrorCode errorCode) {
                // AV error codes are translated through SessionErrorImp.fromAVErrorCode.
                callback.onFailed(SessionErrorImp.fromAVErrorCode(errorCode));
            }

            @Override
            public void onSuccess() {
                // Success carries no value, so the ApiCallback<Void> is completed with null.
                callback.onCompleted(null);
            }
        } : null;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }
}
