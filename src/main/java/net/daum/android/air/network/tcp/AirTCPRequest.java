/*
 * Builds numbered request frames for the TCP channel. Builder collects the action and string
 * params, and build() copies them into an AirTCPRequest that takes the next process-wide sequence
 * number. encodedBuffer() then serializes the frame, reading the TCP token at that moment, so the
 * token in force at encoding time is the one used.
 */
package net.daum.android.air.network.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.MypEncriptionUtil;

import org.json.JSONObject;

/**
 * One request over AirTCPClient. Its frame mirrors the reply frame: int seq, int length, then the
 * payload {"action": path, "params": {...}} encoded with the session token.
 */
public class AirTCPRequest {
    /**
     * Shared by all requests. incrementAndGet hands out unique numbers across threads, starting at
     * 1, and wraps to negative after Integer.MAX_VALUE.
     */
    private static final AtomicInteger sLastSeq = new AtomicInteger(0);

    private final Integer mSeq;
    private final String mAction;
    private final Map<String, String> mParams;

    private AirTCPRequest(String action, Map<String, String> params) {
        mSeq = sLastSeq.incrementAndGet();
        mAction = action;
        mParams = params;
    }

    public Integer getSeq() {
        return mSeq;
    }

    public byte[] encodedBuffer() throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("action", mAction);
            // Each param becomes a string field of the nested object. Any JSON error surfaces as
            // IOException, the one exception type callers of this method handle.
            body.put("params", new JSONObject(mParams));
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] payload = MypEncriptionUtil.encode(body.toString(), AirPreferenceManager.getInstance().getWASTCPToken());

        // The header is 8 bytes, two big-endian ints. For a 100-byte payload the frame is 108
        // bytes: seq, then 100, then the payload.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(payload.length + 8);
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(mSeq);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        return buffer.toByteArray();
    }

    public static class Builder {
        public final Map<String, String> params = new HashMap<String, String>();
        private String mAction;

        public Builder setAction(String action) {
            mAction = action;
            return this;
        }

        public AirTCPRequest build() {
            // The map is copied, so later changes to the builder's public params do not alter a
            // request already built.
            return new AirTCPRequest(mAction, new HashMap<String, String>(params));
        }
    }
}
