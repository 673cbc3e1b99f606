/*
 * Binds the Java side of the mVoIP native engine. A static initializer loads the shared base
 * library and its 7 variant and runs NativeInit. The native methods cover call setup, answer,
 * hangup, hold and resume, audio and video I/O, and network statistics, and four static callbacks
 * pass events on to mVoIPJNIWrapper unchanged. Callers check isLoadedLibrary before using any
 * native method, because a load or init failure is swallowed.
 */
package net.daum.android.air.voip20;

public class mVoIPJNI7 {

    private static final boolean TR_LOG = false;
    private static final boolean DBG_LOG = false;
    private static final String FILTER = "TEST";
    private static final String FILTER_FLOW = "FLOW";
    private static final String TAG = mVoIPJNI7.class.getSimpleName();

    public static boolean mVoipLibLoaded = false;

    static {
        try {
            // The base library loads before the variant. If either load throws
            // UnsatisfiedLinkError or NativeInit returns false, the flag stays false and the class
            // still loads.
            System.loadLibrary("mVoIP");
            System.loadLibrary("mVoIP7");
            if (NativeInit() == false) {
                throw new RuntimeException("Native init failed");
            }
            mVoipLibLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
        } catch (Exception e) {
        }
    }

    public static boolean isLoadedLibrary()
    {
        return mVoipLibLoaded;
    }

    /**
     * Private, so it runs only from this class's static initializer.
     */
    native private static boolean NativeInit();

    native static boolean call(String callerID, String calleeID,
            String remoteCallManagerIP, int rtpPort, boolean bVideoCall,
            String remoteUID, String authStr, String cookie, byte[] videoCap);

    native static boolean hangup(int reason);

    native static boolean answer();

    native static boolean videoInit();

    native static boolean videoQuit();

    native static boolean videoOnOff(boolean bOnOff);

    public native static int videoWrite(byte[] nv21, int length);

    native static boolean videoSwitch();

    native static boolean isVideoEnable(boolean isSender);

    native static boolean hold(boolean bHold);

    native static boolean resume(String localContact);

    public native static int audioRead(short[] buff);

    public native static int audioWrite(short[] buff, int len);

    native static boolean setAudioSpeakerOn(boolean bSpeakerOn);

    native static boolean destroy();

    native static int getP2PType();

    native static int getPeerDeviceType();

    native static int getAudioCodec();

    native static int getMyNetworkType();

    native static int getMyNetworkQuality();

    native static int getPeerNetworkType();

    native static int getPeerNetworkQuality();

    /**
     * Each of the four callbacks forwards its arguments to the method of the same name on
     * mVoIPJNIWrapper without checking them.
     */
    public static void signalCallback(int eventCode, int stateCode) {
        mVoIPJNIWrapper.signalCallback(eventCode, stateCode);
    }

    public static void mediaCallback(int mediaType, int statusCode) {
        mVoIPJNIWrapper.mediaCallback(mediaType, statusCode);
    }

    public static void videoCallback(byte[] imageData, int imageDataLength) {
        mVoIPJNIWrapper.videoCallback(imageData, imageDataLength);
    }

    public static void nativeCrashed(int signal) {
        mVoIPJNIWrapper.nativeCrashed(signal);
    }
}
