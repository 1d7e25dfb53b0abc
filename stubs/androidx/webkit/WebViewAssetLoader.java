package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.webkit's WebViewAssetLoader (an AAR): answers only https URLs of its
 * domain whose path starts with a registered prefix, handing the rest of the path to that
 * prefix's handler; everything else gets null.
 */
public class WebViewAssetLoader {
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String mDomain;
    private final Map<String, PathHandler> mHandlers;

    private WebViewAssetLoader(String domain, Map<String, PathHandler> handlers) {
        mDomain = domain;
        mHandlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !mDomain.equals(url.getAuthority()) || path == null) return null;
        for (Map.Entry<String, PathHandler> entry : mHandlers.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue().handle(path.substring(entry.getKey().length()));
            }
        }
        return null;
    }

    public static final class Builder {
        private String mDomain = "appassets.androidplatform.net";
        private final Map<String, PathHandler> mHandlers = new LinkedHashMap<>();

        public Builder setDomain(String domain) {
            mDomain = domain;
            return this;
        }

        public Builder addPathHandler(String path, PathHandler handler) {
            mHandlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(mDomain, new LinkedHashMap<>(mHandlers));
        }
    }
}
