/*
 * Holds one set of VoIP call tuning values (timeouts, port probing, login and retry timing, codec
 * letters, pairing, ping, quit timing, filter and feature flags) and packs them into bytes.
 * initialize must be called first: it creates the singleton and fills in defaults, with features
 * turned off when the audio or video manager reports them unavailable. setValues lays
 * server-supplied strings over freshly reset defaults. getParameter packs a copy of the current
 * values as little-endian floats in a fixed order, and the getters return single fields, or zero
 * before initialization.
 */
package net.daum.android.air.voip20;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <pre>
 *  AirVoipCallParameter
 * </pre>
 * 통화 파라미터 설정값을 관리함
 */
public class AirVoipCallParameter {

    private static final String TAG = AirVoipCallParameter.class.getSimpleName();
    private static final String FILTER = "TEST";
    private static final boolean TR_LOG = false;


    /**
     * Fields have package access so the outer class writes them directly; units are given in
     * setDefaultValue's comments.
     */
    public static class AirVoipSetup {
        boolean bPushCall;
        int nDialTimeout;
        int nNegoTimeout;
        int nMediaTimeout;
        boolean bProbePort;
        int nProbePortCount;
        int nProbePortMaxTry;
        float fProbePortInterval;
        int nProbeLimitInterval;
        int nLoginMaxTry;
        float fLoginInterval;
        int nTryPacketSize;
        float fTryInterval;
        char cNegoWIFIAudioCodec;
        char cNego3GAudioCodec;
        int ePairPriority;
        int nPairLimitTime;
        int nPingTerm;
        int nQuitMaxTry;
        float fQuitInterval;
        boolean bFilterNoise;
        boolean bFilterEcho;
        boolean bHDVoiceSupport;
        boolean bVideoSupport;
        boolean b3GVideoSupport;

        
        public AirVoipSetup() {

        }

        // deep copy 를 위한 constructor
        public AirVoipSetup(AirVoipSetup o) {
            // Every field is a primitive, so this field-by-field copy shares nothing with the
            // source.
            this.bPushCall = o.bPushCall;
            this.nDialTimeout = o.nDialTimeout;
            this.nNegoTimeout = o.nNegoTimeout;
            this.nMediaTimeout = o.nMediaTimeout;
            this.bProbePort = o.bProbePort;
            this.nProbePortCount = o.nProbePortCount;
            this.nProbePortMaxTry = o.nProbePortMaxTry;
            this.fProbePortInterval = o.fProbePortInterval;
            this.nProbeLimitInterval = o.nProbeLimitInterval;
            this.nLoginMaxTry = o.nLoginMaxTry;
            this.fLoginInterval = o.fLoginInterval;
            this.nTryPacketSize = o.nTryPacketSize;
            this.fTryInterval = o.fTryInterval;
            this.cNegoWIFIAudioCodec = o.cNegoWIFIAudioCodec;
            this.cNego3GAudioCodec = o.cNego3GAudioCodec;
            this.ePairPriority = o.ePairPriority;
            this.nPairLimitTime = o.nPairLimitTime;
            this.nPingTerm = o.nPingTerm;
            this.nQuitMaxTry = o.nQuitMaxTry;
            this.fQuitInterval = o.fQuitInterval;
            this.bFilterNoise = o.bFilterNoise;
            this.bFilterEcho = o.bFilterEcho;
            this.bHDVoiceSupport = o.bHDVoiceSupport;
            this.bVideoSupport = o.bVideoSupport;
            this.b3GVideoSupport = o.b3GVideoSupport;
        }

        /**
         * 디폴트 값으로 설정함
         * 
         */
        public void setDefaultValue() {
        	
            // Resets every field, including the flags that setDefaultParameter may then turn off.
            bPushCall = false;
            nDialTimeout = 60; // second
            nNegoTimeout = 30; // second
            nMediaTimeout = 30; // second

            // p2p about
            bProbePort = true;
            nProbePortCount = 10; // number
            nProbePortMaxTry = 10; // number
            fProbePortInterval = 0.5F; // second (500ms)
            nProbeLimitInterval = 2; // second

            nLoginMaxTry = 20; // number
            fLoginInterval = 0.5F; // second (500ms)
            nTryPacketSize = 200; // array number
            fTryInterval = 0.02F; // second (20ms)

            // audio codec
            cNegoWIFIAudioCodec = 'A';
            cNego3GAudioCodec = 'S';

            // p2p
            ePairPriority = 0; // 0:first, 1:normal
            nPairLimitTime = 1; // second
            nPingTerm = 10; // second

            // quit
            nQuitMaxTry = 50; // number
            fQuitInterval = 0.02F; // second (20ms)
            
            // noise, echo filter
            bFilterNoise = true;
            bFilterEcho = true;
            
            // HD Voice
            bHDVoiceSupport = true;
            
            // Video
            bVideoSupport = true;
            b3GVideoSupport = false;
        }

        /**
         * byte array 를 반환함
         * 
         * @return ByteBuffer 형식의 array
         */
        public byte[] getByteArray() {
            // The buffer holds 4000 bytes but only 25 floats (100 bytes) are written. array()
            // returns the whole backing array, so bytes 100 to 3999 are zeros.
            ByteBuffer byteBuffer = ByteBuffer.allocate(1000 * 4); // float 4byte * 1000
            byteBuffer.clear();
            // Each value takes 4 bytes in little-endian order at a fixed slot. For example,
            // nDialTimeout 60 is stored as 60.0f in bytes 4 to 7, so reordering these puts shift
            // every later value.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Booleans are stored as 1.0f or 0.0f.
            byteBuffer.putFloat(bPushCall ? 1 : 0); // converted to float
            byteBuffer.putFloat(this.nDialTimeout);
            byteBuffer.putFloat(this.nNegoTimeout);
            byteBuffer.putFloat(this.nMediaTimeout);

            byteBuffer.putFloat(bProbePort ? 1 : 0); // converted to float
            byteBuffer.putFloat(this.nProbePortCount);
            byteBuffer.putFloat(this.nProbePortMaxTry);
            byteBuffer.putFloat(this.fProbePortInterval);
            byteBuffer.putFloat(this.nProbeLimitInterval);

            byteBuffer.putFloat(this.nLoginMaxTry);
            byteBuffer.putFloat(this.fLoginInterval);
            byteBuffer.putFloat(this.nTryPacketSize);
            byteBuffer.putFloat(this.fTryInterval);

            // Each codec char is widened to its code value, so the default 'A' is stored as 65.0f.
            byteBuffer.putFloat(cNegoWIFIAudioCodec);
            byteBuffer.putFloat(cNego3GAudioCodec);

            byteBuffer.putFloat(this.ePairPriority);
            byteBuffer.putFloat(this.nPairLimitTime);
            byteBuffer.putFloat(this.nPingTerm);

            byteBuffer.putFloat(this.nQuitMaxTry);
            byteBuffer.putFloat(this.fQuitInterval);

            byteBuffer.putFloat(bFilterNoise ? 1 : 0); // converted to float
            byteBuffer.putFloat(bFilterEcho ? 1 : 0); // converted to float

            byteBuffer.putFloat(bHDVoiceSupport ? 1 : 0); // converted to float

            byteBuffer.putFloat(bVideoSupport ? 1 : 0); // converted to float
            byteBuffer.putFloat(b3GVideoSupport ? 1 : 0); // converted to float

            return byteBuffer.array();
        }
        
        /**
         * 파라미터 정보를 반환함
         * 
         * @return 파라미터 정보를 담은 문자열
         */
        public String getDebugLog() {
            // Lists the fields in the same order as the byte layout in getByteArray.
            StringBuffer buffer = new StringBuffer();
            buffer.append("bPushCall : ").append(bPushCall);
            buffer.append(" / nDialTimeout : ").append(nDialTimeout);
            buffer.append(" / nNegoTimeout : ").append(nNegoTimeout);
            buffer.append(" / nMediaTimeout : ").append(nMediaTimeout);
            buffer.append(" / bProbePort : ").append(bProbePort);
            buffer.append(" / nProbePortCount : ").append(nProbePortCount);
            buffer.append(" / nProbePortMaxTry : ").append(nProbePortMaxTry);
            buffer.append(" / fProbePortInterval : ").append(fProbePortInterval);
            buffer.append(" / nProbeLimitInterval : ").append(nProbeLimitInterval);
            buffer.append(" / nLoginMaxTry : ").append(nLoginMaxTry);
            buffer.append(" / fLoginInterval : ").append(fLoginInterval);
            buffer.append(" / nTryPacketSize : ").append(nTryPacketSize);
            buffer.append(" / fTryInterval : ").append(fTryInterval);
            buffer.append(" / cNegoWIFIAudioCodec : ").append(cNegoWIFIAudioCodec);
            buffer.append(" / cNego3GAudioCodec : ").append(cNego3GAudioCodec);
            buffer.append(" / ePairPriority : ").append(ePairPriority);
            buffer.append(" / nPairLimitTime : ").append(nPairLimitTime);
            buffer.append(" / nPingTerm : ").append(nPingTerm);
            buffer.append(" / nQuitMaxTry : ").append(nQuitMaxTry);
            buffer.append(" / fQuitInterval : ").append(fQuitInterval);
            buffer.append(" / bFilterNoise : ").append(bFilterNoise);
            buffer.append(" / bFilterEcho : ").append(bFilterEcho);
            buffer.append(" / bHDVoiceSupport : ").append(bHDVoiceSupport);
            buffer.append(" / bVideoSupport : ").append(bVideoSupport);
            buffer.append(" / b3GVideoSupport : ").append(b3GVideoSupport);

            return buffer.toString();        	
        }        
    }

    /**
     * Set once by initialize and never cleared, so values persist for the life of the process.
     */
    private static boolean bInitialized = false;
    private static AirVoipCallParameter instance = null;
    private AirVoipSetup mValue = null;

    /**
     * 데이터 파라미터 정보를 저장하기 위해 초기화하고 디폴트값으로 설정함 (singleton)
     * 
     */
    public static void initialize(Context context) {
        if (!bInitialized) {
            // The fields are filled with defaults before the flag is set, so getters never see an
            // empty setup.
            instance = new AirVoipCallParameter();
            instance.mValue = new AirVoipSetup();
            setDefaultParameter();
            bInitialized = true;
        }
    }

    /**
     * 파라미터 값을 디폴트값으로 설정함
     * 
     */
    public static void setDefaultParameter() {
        instance.mValue.setDefaultValue();
        // Capability checks can only turn the echo, noise, HD voice and video flags off, never on.
        if (!AirVoipAudioManager.getEchoCancelEnable()) {
            instance.mValue.bFilterEcho = false;
        }
        if (!AirVoipAudioManager.getNoiseCancelEnable()) {
            instance.mValue.bFilterNoise = false;
        }
        if (!AirVoipAudioManager.getHDVoiceEnable()) {
            instance.mValue.bHDVoiceSupport = false;
        }
        if (!AirVoipVideoManager.getVideoCallEnabed()) {
            instance.mValue.bVideoSupport = false;
        }
    }
    
    

    /**
     * 서버에서 받은 문자열 파라미터를 파라미터 형식에 맞게 파싱하여 파라미터 멤버 변수에 넣음
     */
    public static void setValues(String negoTimeout, String dialTimeout, String mediaTimeout, String pingTerm,
            String probePort, String probePortCount, String probePortInterval, String probePortMaxTry,
            String loginInterval, String loginMaxTry, String tryInterval, String tryPacketSize, String pairInterval,
            String pairPriority, String quitInterval, String quitMaxTry, String nego3gAudioCodec,
            String negoWifiAudioCodec, String nProbeLimitInterval) {
        // Ignored until initialize has run.
        if (bInitialized) {
            // Resets first, so the fields that have no argument here (push call, filters, HD
            // voice, video) return to their capability-adjusted defaults.
            setDefaultParameter();

            // Integer.parseInt throws NumberFormatException on null or non-numeric text. Fields
            // assigned before that point keep their new values and later ones keep the defaults.
            instance.mValue.nDialTimeout = Integer.parseInt(dialTimeout); // second, default 60
            instance.mValue.nNegoTimeout = Integer.parseInt(negoTimeout); // second, default 30
            instance.mValue.nMediaTimeout = Integer.parseInt(mediaTimeout); // second, default 30

            // p2p about
            instance.mValue.bProbePort = (Integer.parseInt(probePort) == 1); // false=0, true=1
            instance.mValue.nProbePortCount = Integer.parseInt(probePortCount); // number, default 10
            instance.mValue.nProbePortMaxTry = Integer.parseInt(probePortMaxTry); // number, default 10
            instance.mValue.fProbePortInterval = Float.parseFloat(probePortInterval); // second, default 0.5(500ms)
            instance.mValue.nProbeLimitInterval = Integer.parseInt(nProbeLimitInterval); // second, default 2

            instance.mValue.nLoginMaxTry = Integer.parseInt(loginMaxTry); // number, default 20
            instance.mValue.fLoginInterval = Float.parseFloat(loginInterval); // second, default 0.5(500ms)
            instance.mValue.nTryPacketSize = Integer.parseInt(tryPacketSize); // array number, default 200
            instance.mValue.fTryInterval = Float.parseFloat(tryInterval); // second, default 0.02(20ms)

            // Only the first character is used, and an empty string throws
            // StringIndexOutOfBoundsException.
            instance.mValue.cNegoWIFIAudioCodec = negoWifiAudioCodec.charAt(0);
            instance.mValue.cNego3GAudioCodec = nego3gAudioCodec.charAt(0);
            instance.mValue.ePairPriority = Integer.parseInt(pairPriority); // 0:first, 1:normal
            // The pairInterval argument goes into nPairLimitTime. The argument order also differs
            // from the assignment order, with negoTimeout first, so callers must pass values by
            // position.
            instance.mValue.nPairLimitTime = Integer.parseInt(pairInterval); // second, default 1
            instance.mValue.nPingTerm = Integer.parseInt(pingTerm); // second, default 10

            // quit
            instance.mValue.nQuitMaxTry = Integer.parseInt(quitMaxTry); // number, default 50
            instance.mValue.fQuitInterval = Float.parseFloat(quitInterval); // second, default 0.02(20ms)
        }
    }

    /**
     * byte array 형식으로 파라미터를 반환함
     * 
     * @return byte array
     */
    public static byte[] getParameter() {
        if (!bInitialized) {
            return null;
        }

        // Packs a copy of the setup instead of the live instance, and returns the full 4000-byte
        // array.
        AirVoipSetup value = new AirVoipSetup(instance.mValue);
        return value.getByteArray();
    }

    /**
     * p2p 모드에 대한 파라미터를 반환함
     * 
     * @return p2p 모드값
     */
    public static int getP2pMode() {
        if (!bInitialized) {
            // Before initialization this returns 0, the same value as the default "first"
            // priority.
            return 0;
        }

        return instance.mValue.ePairPriority;
    }

    /**
     * narrow 코덱 타입을 반환함
     * 
     * @return narrow 코덱 타입
     */
    public static char getNarrowCodecType() {
        if (!bInitialized) {
            // Before initialization this returns char 0, which differs from both default codec
            // letters.
            return 0;
        }

        return instance.mValue.cNego3GAudioCodec;
    }

    /**
     * wide 코덱 타입을 반환함
     * 
     * @return wide 코덱 타입
     */
    public static char getWideCodecType() {
        if (!bInitialized) {
            // Before initialization this returns char 0, like getNarrowCodecType.
            return 0;
        }

        return instance.mValue.cNegoWIFIAudioCodec;
    }
}
