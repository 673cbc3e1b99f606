/*
 * Binds the mVoIP native engine through the base library plus its 9 variant. It has the same call,
 * media and statistics methods and callbacks as mVoIPJNI7, plus two entry points that start and
 * stop native audio. The static initializer loads both libraries and runs NativeInit; failures are
 * swallowed and only leave mVoipLibLoaded false. isLoadedLibrary is therefore the check to make
 * before any native call.
 */
package net.daum.android.air.voip20;

public class mVoIPJNI9 {
    private static final boolean TR_LOG = false;
    private static final boolean DBG_LOG = false;
    private static final String FILTER = "TEST";
    private static final String FILTER_FLOW = "FLOW";
    private static final String TAG = mVoIPJNI9.class.getSimpleName();

    public static boolean mVoipLibLoaded = false;

    static {
        try {
            // The base library loads first, and the variant load and NativeInit run only if it
            // succeeds. A false NativeInit is turned into an exception so it takes the same silent
            // failure path as a missing library.
            System.loadLibrary("mVoIP");
            System.loadLibrary("mVoIP9");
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
     * Public here, so code outside the class can call it, though the static initializer already
     * runs it once.
     */
    native public static boolean NativeInit();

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
     * Forwards unchanged to mVoIPJNIWrapper, as do the other three callbacks below.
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

    /**
     * Takes the input sample rate, a latency value and whether audio processing is applied;
     * stopAudioNative is its counterpart.
     */
    public native static boolean startAudioNative(int inputSampleRate, int audioLatency, boolean isProcessingAudio);
    public native static boolean stopAudioNative();
}
