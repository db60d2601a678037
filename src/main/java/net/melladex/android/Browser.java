package net.melladex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

/**
 * WebView 요청을 엔진의 로컬 프록시(127.0.0.1:{port}) 로 돌린다.
 */
final class Browser {
    /**
     * The main-thread executor for setProxyOverride, so the completion log runs on the UI thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());

    private Browser() {
    }

    /**
     * WebView 의 요청을 127.0.0.1:{port} 프록시로 돌린다 (AndroidX ProxyController + PROXY_OVERRIDE). 한 번만 설정한다.
     */
    static void useProxy(Context context, long port) {
        if (MainActivity.proxyWasSet()) {
            return;
        }

        // Returns without setting the flag, so each later call checks support again.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Log.w("MELLADEX", "PROXY_OVERRIDE unsupported — 이 기기의 WebView 로는 이름을 못 연다");
            return;
        }

        ProxyConfig config = new ProxyConfig.Builder().addProxyRule("http://127.0.0.1:" + port).addBypassRule("127.0.0.1")
                                         .addBypassRule("localhost").build();

        ProxyController.getInstance().setProxyOverride(config,
                runnable -> ui.post(runnable),
                () -> {
                    Log.i("MELLADEX", "proxy override applied → 127.0.0.1:" + port);
                });

        // The flag is set right after the request, not in the completion callback, so a second
        // call before the override applies still returns at the first check.
        MainActivity.markProxySet();
    }
}
