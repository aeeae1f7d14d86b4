/*
 * Shows the local and remote video surfaces owned by the service, and keeps the SIP sdk's camera,
 * orientation and video windows in step with the current call. refreshService runs when the view
 * is created and again when a ServiceStateEvent reports the service running. It takes the sdk and
 * both surfaces from the hosting TestActivity's service, attaches the surfaces to the layout and
 * builds an orientation listener. refreshVideoWindows chooses between the conference window and
 * the current session's video, and runs again on resume and on each VideoRefreshEvent. The chosen
 * camera is kept in a static flag, so it carries over between fragment instances.
 */
package unnamed;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.portsip.PortSipSdk;
import com.portsip.sipsample.util.Session;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.TestActivity;
import com.syberen.smartcall.services.SmartXService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoFragment extends BaseFragment {

    public static String FRAGMENT_TAG = "video_fragment_tag";

    /**
     * Null until refreshService finds a running service.
     */
    PortSipSdk sdk;

    private OrientationEventListener orientationListener;

    final int index = 0;
    SmartXService service = null;
    Context context = null;
    private LinearLayout remoteViewContainer = null;
    private LinearLayout localViewContainer = null;
    private SurfaceView remoteView = null;
    private SurfaceView localView = null;
    private ImageButton switchCameraButton = null;

    public static VideoFragment newInstance(int index) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt("position", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Subscribe
    public void onEvent(ServiceStateEvent event) {
        if (event.getState() == ServiceStateEvent.State.ON_RUNNING) {
            refreshService();
        }
    }

    /**
     * Switches between the front and back cameras on the sdk fetched by refreshService.
     */
    class SwitchCameraListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            toggleCamera(sdk);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        this.context = getActivity();
        // Inflated without a parent, so layout params on the root element of the XML are not
        // applied.
        View view = inflater.inflate(R.layout.ps_videoview, null);
        remoteViewContainer = (LinearLayout) view.findViewById(R.id.llRemoteView);
        localViewContainer = (LinearLayout) view.findViewById(R.id.llLocalView);
        switchCameraButton = (ImageButton) view.findViewById(R.id.ibcamera);
        refreshService();
        // Registered after the first refresh and unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Both helpers need service to be non-null; otherwise they throw NullPointerException.
     */
    private boolean isConferenceMode() {
        return service.isConference();
    }

    /**
     * Static, so the camera choice is shared by all instances and survives recreating the fragment
     * for as long as the process lives.
     */
    static boolean useFrontCamera = true;

    private Session getSession() {
        return service.getCurrentLine();
    }

    /**
     * The host must be a TestActivity. Without a running service nothing is attached and the
     * camera button gets no listener until an ON_RUNNING event repeats this call.
     */
    public void refreshService() {
        TestActivity activity = (TestActivity) getActivity();
        service = activity.getService();
        if (service != null) {
            this.sdk = service.getSipSdk();
            localView = service.getLocalView();
            remoteView = service.getRemoteView();
        }

        if (service != null) {
            localViewContainer.addView(localView);
            remoteViewContainer.addView(remoteView);

            applyCameraSettings(sdk);
            refreshVideoWindows();

            orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    try {
                        // Acts only within 15 degrees of 0, 90, 180 or 270, so an angle such as 45
                        // is ignored and the rotation changes only near a right angle.
                        if (orientation > 360 - 15 || orientation < 15 ||
                                orientation > 90 - 15 && orientation < 90 + 15 ||
                                orientation > 180 - 15 && orientation < 180 + 15 ||
                                orientation > 270 - 15 && orientation < 270 + 15) {
                            int cameraId = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                            // ORIENTATION_UNKNOWN is -1, which passes the "below 15" test above,
                            // so it is filtered out here before the rounding.
                            if (orientation == ORIENTATION_UNKNOWN) {
                                return;
                            }
                            Camera.CameraInfo info = new Camera.CameraInfo();
                            android.hardware.Camera.getCameraInfo(cameraId, info);
                            // Rounds to the nearest multiple of 90 by integer division: 100 gives
                            // 145 / 90 = 1, so 90; 350 gives 395 / 90 = 4, so 360, which the % 360
                            // below folds back to a valid angle.
                            orientation = (orientation + 45) / 90 * 90;
                            int rotation = 0;
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                // The front sensor is mirrored, so the device angle is subtracted.
                                // With info.orientation 270 and orientation 90: (270 - 90 + 360) % 360 =
                                // 180.
                                rotation = (info.orientation - orientation + 360) % 360;
                            } else { // back-facing camera
                                // The back sensor adds the device angle: info.orientation 90 with
                                // orientation 180 gives 270.
                                rotation = (orientation + info.orientation) % 360;
                            }
                            // Any exception in this block, such as one from getCameraInfo, is
                            // caught and ignored below.
                            sdk.setVideoOrientation(rotation);
                        }

                    } catch (Exception e) {

                    }
                }
            };

            switchCameraButton.setOnClickListener(new SwitchCameraListener());
        }
    }

    @Override
    public void onDestroyView() {
        // The surfaces belong to the service, so they are taken out of this layout before the view
        // goes away; a view can have only one parent.
        remoteViewContainer.removeView(remoteView);
        localViewContainer.removeView(localView);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Video windows are reapplied on every resume, and the orientation listener runs only
        // while the fragment is resumed.
        if (service != null) refreshVideoWindows();
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }
        if (service != null) {
            Session session = getSession();
            // The local preview is turned off only while a session is active and its id is not -1.
            if (session != null && session.getSessionState() && session.getSessionId() != -1L) {
                sdk.displayLocalVideo(false);
            }
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The front camera pairs with orientation 270 and the back camera with 90; toggleCamera uses
     * the same pairs but sets the device first.
     */
    private void applyCameraSettings(PortSipSdk sdk) {
        if (useFrontCamera) {
            sdk.setVideoOrientation(270);
            sdk.setVideoDeviceId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            sdk.setVideoOrientation(90);
            sdk.setVideoDeviceId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

    }

    /**
     * Flips the static flag first, then stops the local display, switches device and orientation,
     * and restarts the display. When called from the listener, the parameter and this.sdk are the
     * same object.
     */
    private void toggleCamera(PortSipSdk sdk) {
        useFrontCamera = !useFrontCamera;
        this.sdk.displayLocalVideo(false);
        if (useFrontCamera) {
            sdk.setVideoDeviceId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            sdk.setVideoOrientation(270);
        } else {
            sdk.setVideoDeviceId(Camera.CameraInfo.CAMERA_FACING_BACK);
            sdk.setVideoOrientation(90);
        }
        this.sdk.displayLocalVideo(true);
    }

    @Subscribe
    public void onEvent(VideoRefreshEvent event) {
        refreshVideoWindows();
    }

    /**
     * In conference mode the remote surface becomes the conference window. Otherwise local and
     * remote video are shown and sent only for a session whose id is not -1 and whose video is on;
     * in every other case the local preview is turned off.
     */
    public void refreshVideoWindows() {

        if (isConferenceMode()) {
            sdk.setConferenceVideoWindow(remoteView);
        } else {
            Session session = getSession();
            if (session != null && (session.getSessionId() != -1L) && session.getVideoState()) {
                sdk.displayLocalVideo(true);
                sdk.setRemoteVideoWindow(session.getSessionId(), remoteView);
                sdk.sendVideo(session.getSessionId(), true);
            } else {
                sdk.displayLocalVideo(false);
            }
        }
    }
}
