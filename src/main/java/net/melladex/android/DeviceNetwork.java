package net.melladex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 기기 수준 터널(VPN) 의 시작·중지와 동의 요청.
 */
final class DeviceNetwork {
    private DeviceNetwork() {
    }

    /**
     * This always reports true.
     */
    static boolean available() {
        return true;
    }

    /**
     * 터널이 없으면 띄운다. 동의가 필요하면 사용자가 요청했을 때만 동의 화면을 띄우고 true 를 돌려준다.
     */
    static boolean ensure(Activity anchor, int code, boolean userInitiated) {
        // Returns true only when a consent screen was launched.
        if (TunnelService.isUp()) {
            return false;
        }
        Intent prompt = TunnelService.consent(anchor);
        // A null prompt means no consent is needed, so the tunnel starts at once.
        if (prompt == null) {
            TunnelService.start(anchor);
            return false;
        }
        // Without a user request the consent screen is never shown, and the tunnel stays down.
        if (!userInitiated) {
            Log.i("MELLADEX", "ui| tunnel: no consent yet and nobody asked for it just now");
            return false;
        }
        Log.i("MELLADEX", "ui| tunnel: asking for consent now");
        // The result returns to the activity under this request code.
        anchor.startActivityForResult(prompt, code);
        return true;
    }

    /**
     * 동의 화면의 결과를 받는다.
     */
    static void onConsentResult(Activity anchor, boolean granted) {
        if (granted) {
            TunnelService.start(anchor);
            return;
        }
        // Declining only leaves the tunnel down.
        Log.i("MELLADEX", "ui| tunnel: consent declined; the engine stays on");
    }

    /**
     * 터널을 내린다.
     */
    static void stop(Context anchor) {
        TunnelService.stop(anchor);
    }
}
