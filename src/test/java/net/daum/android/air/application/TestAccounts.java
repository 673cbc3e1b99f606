package net.daum.android.air.application;

import java.util.HashMap;

import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.server.WasServer;

/** Other people's accounts, signed up on the replacement server as their own phones would: SMS code, then registration. */
public final class TestAccounts {
    private TestAccounts() {
    }

    /** Signs this number up under this name; the server's answer (pkKey, pin, ...). */
    public static HashMap<String, String> signUp(String pn, String name) throws Exception {
        AuthDao.requestAuth(pn, null, null, false, false);
        return AuthDao.registMyPeople(pn, WasServer.shared().authCode(pn), name, null, null);
    }
}
