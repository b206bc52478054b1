/*
 * Wraps another android.webkit.WebViewClient and forwards each callback to it, or to the platform
 * default when no delegate is set. Before forwarding URL-loading and interception calls, it
 * removes one query parameter from the URL; the parameter's name comes from MSecClient and is kept
 * in a static field shared by every instance. Intercepted responses go through rewriteResponse.
 * For file: HTML pages outside /android_asset/, or for URLs accepted by MSecClient's check, it
 * reads the whole body, passes it to MSecClient.protectHtmlData and returns a new response built
 * from the result. A load of an asset HTML page that nobody handled registers the asset path with
 * AssetApkBuilder.
 */
package com.valvivik.net.WebKit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.valvivik.AssetApkBuilder;
import com.valvivik.MSecClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewClient extends android.webkit.WebViewClient {

    /**
     * Target of every forwarding override; while it is null, each override calls the superclass
     * instead. It is public and setmWebViewClient can replace it at any time, so the choice is
     * made again on every callback.
     */
    public android.webkit.WebViewClient delegate = null;
    /**
     * Compared against the lowercased URL path by isHtmlPath only; isLocalHtmlUrl checks the same
     * two suffixes with its own literals.
     */
    public static final String[] htmlSuffixes = new String[]{".html", ".htm"};

    public WebViewClient() {

    }

    public WebViewClient(android.webkit.WebViewClient delegate) {
        this.delegate = delegate;
    }

    public void setmWebViewClient(android.webkit.WebViewClient client) {
        this.delegate = client;
    }

    /**
     * Lets ProxiedRequest strip the URL through the enclosing instance, so it uses the same shared
     * headerKey.
     */
    public static String stripHeaderKey(WebViewClient client, String url) {
        return client.removeHeaderKeyParam(url);
    }

    // Wraps a request so that its URL no longer carries the header key parameter.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class ProxiedRequest implements WebResourceRequest {
        /**
         * Every getter except getUrl passes straight through to this wrapped request.
         */
        public WebResourceRequest request;

        public ProxiedRequest(WebResourceRequest request) {
            this.request = request;
        }

        @Override
        public Uri getUrl() {
            return Uri.parse(WebViewClient.stripHeaderKey(WebViewClient.this, request.getUrl().toString()));
        }

        @Override
        public boolean isForMainFrame() {
            return request.isForMainFrame();
        }

        @Override
        public boolean hasGesture() {
            return request.hasGesture();
        }

        @Override
        public String getMethod() {
            return request.getMethod();
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return request.getRequestHeaders();
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public boolean isRedirect() {
            return request.isRedirect();
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        // The delegate sees only the stripped URL, while the asset check below still uses the
        // original request URL.
        ProxiedRequest proxiedRequest = new ProxiedRequest(request);
        boolean handled = (delegate == null) ? super.shouldOverrideUrlLoading(view, proxiedRequest) : delegate.shouldOverrideUrlLoading(view, proxiedRequest);

        String url = request.getUrl().toString();
        if (isLocalHtmlUrl(url, WebViewClient.LOCALASSET) && !handled) {
            String assetName = url.substring(url.indexOf(LOCALASSET_TAG) + LOCALASSET_TAG.length());
            AssetApkBuilder.registerAsset(assetName);
        }

        return handled;
    }

    @Override
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest req) {
        ProxiedRequest proxiedRequest = new ProxiedRequest(req);
        WebResourceResponse response = null;
        // Exceptions from the delegate are swallowed and leave response null; rewriteResponse may
        // still build a response for a file: HTML URL by reading the file itself.
        try {
            response = (delegate == null) ? super.shouldInterceptRequest(view, proxiedRequest) : delegate.shouldInterceptRequest(view, proxiedRequest);
        } catch (Exception e) {
        }
        // Receives the unstripped URL; removing a query parameter leaves the URI path unchanged,
        // and the path is what the file and extension checks use.
        return rewriteResponse(response, req.getUrl().toString());
    }

    @Override
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        // Same flow as the request-based overload: the delegate sees the stripped URL, and
        // rewriteResponse gets the original.
        String strippedUrl = removeHeaderKeyParam(url);
        WebResourceResponse response = null;
        try {
            response = (delegate == null) ? super.shouldInterceptRequest(view, strippedUrl) : delegate.shouldInterceptRequest(view, strippedUrl);
        } catch (Exception e) {
        }
        return rewriteResponse(response, url);
    }

    /**
     * Anchored at the end of the path and case-insensitive, so "/img/logo.PNG" matches;
     * protectHtmlResponse returns such responses untouched.
     */
    public static final Pattern resourceExtensionPattern = Pattern.compile("\\.(ico|gif|bmp|htc|jpg|jpeg|png|tiff|swf|rm|rmvb|wmv|avi|mkv|mp3|mp4|ogg|wma|zip|exe|rar|eot|woff|woff2|ttf|svg|js|css)$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns false for a malformed URL or one with no path component, such as an opaque "mailto:"
     * URI; the suffix test ignores case.
     */
    public final boolean isHtmlPath(String url) {
        boolean ret = false;

        try {
            String urlPathLow = (new URI(url)).getPath();
            if (urlPathLow == null) return ret;
            urlPathLow = urlPathLow.toLowerCase();
            for (String suffix : htmlSuffixes) {
                if (urlPathLow.endsWith(suffix)) {
                    ret = true;
                    break;
                }
            }
        } catch (URISyntaxException e) {
        }
        return ret;
    }

    /**
     * Shared by all instances and filled lazily from MSecClient.getClient for the first URL seen
     * while it is null. A null result is fetched again on the next call, and a null or empty name
     * turns stripping off.
     */
    public static String headerKey = null;

    // Removes the header key query parameter from the URL.
    public final String removeHeaderKeyParam(String urlString) {
        // A null or empty URL is returned as it is, before any key lookup.
        if (urlString == null || "".equals(urlString)) return urlString;

        if (headerKey == null) headerKey = MSecClient.getClient(urlString).getHeaderKey();
        if (headerKey == null || "".equals(headerKey)) return urlString;

        // The first "key=" right after a '?' or '&' is taken as the parameter.
        Matcher matcher = Pattern.compile("[?&]" + Pattern.quote(headerKey) + "=").matcher(urlString);
        // The match requires a '?' or '&' before the name, so "xk=" does not match key k; begin
        // points one past that delimiter, at the name itself.
        int begin = matcher.find() ? matcher.start() + 1 : -1;

        if (begin == -1) return urlString;
        // The parameter ends at whichever of the next '&' or '#' comes first; when neither exists,
        // it runs to the end of the string.
        int indexAnd = urlString.indexOf('&', begin);
        int indexHash = urlString.indexOf('#', begin);

        int end = -1;
        if (indexAnd != -1 && indexHash != -1) {
            end = (indexHash > indexAnd) ? indexAnd : indexHash;
        } else if (indexAnd != -1) {
            end = indexAnd;
        } else if (indexHash != -1) {
            end = indexHash;
        }

        // With no terminator the delimiter goes too: with key k, "a?x=1&k=v" becomes "a?x=1" and
        // "a?k=v" becomes "a".
        if (end == -1) {
            begin -= 1;
            end = urlString.length();
        } else {
            // A parameter after '&' loses its leading '&' and keeps what follows: "a?x=1&k=v&y=2"
            // becomes "a?x=1&y=2".
            if (urlString.charAt(begin - 1) == '&') {
                begin -= 1;
            } else {
                // As the first parameter with more after it, the '?' stays and the trailing '&'
                // goes: "a?k=v&y=2" becomes "a?y=2". When '#' follows instead, the '?' goes:
                // "a?k=v#f" becomes "a#f".
                if (urlString.charAt(begin - 1) == '?' && urlString.charAt(end) == '&') {
                    end += 1;
                } else {
                    begin -= 1;
                }
            }
        }
        // Only the occurrence found above is removed.
        urlString = urlString.substring(0, begin) + urlString.substring(end);

        return urlString;
    }

    /**
     * Compared with the lowercased path, so "/Android_Asset/" also counts as inside the assets.
     */
    private final static String LOCALASSET_TAG = "/android_asset/";
    /**
     * LOCALASSET and REMOTEASSET select the branch of isLocalHtmlUrl; any other value makes it
     * return false.
     */
    private final static int LOCALASSET = 1;
    private final static int REMOTEASSET = 2;

    // Checks for a file: URL to an HTML page inside (LOCALASSET) or outside (REMOTEASSET) the assets.
    public final boolean isLocalHtmlUrl(String url, int type) {
        boolean ret = false;
        try {
            URI uri = new URI(url);

            String scheme = uri.getScheme();
            String pathLow = uri.getPath();

            if (pathLow == null) {
                return ret;
            }
            pathLow = pathLow.toLowerCase();

            if ("file".equals(scheme) && ((type == LOCALASSET && pathLow.startsWith(LOCALASSET_TAG))
                    || (type == REMOTEASSET && !pathLow.startsWith(LOCALASSET_TAG)))
                    && (pathLow.endsWith(".html") || pathLow.endsWith(".htm"))) ret = true;
        } catch (URISyntaxException e) {
        }

        return ret;
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public final WebResourceResponse rewriteResponse(WebResourceResponse response, String url) {
        // Local HTML outside the assets is processed even when response is null, because
        // protectHtmlResponse can then read the file from the path. Other URLs need a response and
        // a true result from MSecClient._2861444503536766737bd71d1e82d25043, and they keep the
        // response's MIME type and encoding. Anything else comes back unchanged, possibly null.
        if (this.isLocalHtmlUrl(url, WebViewClient.REMOTEASSET)) {
            response = protectHtmlResponse(response, url, "text/html", null, null);
        } else if (response != null && MSecClient._2861444503536766737bd71d1e82d25043(url)) {
            response = protectHtmlResponse(response, url, response.getMimeType(), response.getEncoding(), null);
        }
        return response;
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public final WebResourceResponse protectHtmlResponse(WebResourceResponse response, String url, String mimeType, String encoding, byte[] data) {
        String path = null;
        try {
            path = (new URI(url)).getPath();
            if (path == null) return response;
        } catch (URISyntaxException e) {
            return response;
        }

        // Known resource extensions skip rewriting even when the MIME type says HTML.
        if (resourceExtensionPattern.matcher(path).find()) {
            return response;
        }

        // A null MIME type counts as HTML. A non-HTML type still passes when the path ends in
        // .html or .htm, so "application/octet-stream" for "/p.html" is processed.
        boolean isHtml = (mimeType == null || "text/html".equals(mimeType.toLowerCase()));
        if (!isHtml && !isHtmlPath(url)) {
            return response;
        }

        Pair<byte[], String> pair;
        if (response != null) {
            // Reads the whole body, from the response stream or, with no response, from the URL
            // path as a local file; the pair holds the bytes and the charset found while reading.
            pair = WebView.readFromStream(response.getData());
        } else {
            pair = WebView.readFromFile(path);
        }
        // A failed read yields null, which shouldInterceptRequest returns, so the WebView loads
        // the resource itself.
        if (pair == null) return null;
        byte[] origData = pair.first;
        String charset = pair.second;

        byte[] changedData = MSecClient.protectHtmlData(origData);
        // When protection fails or leaves the bytes unchanged, the original bytes are wrapped
        // again. Either way the new response carries only the MIME type and the charset detected
        // while reading. The original status and headers are not copied.
        if (changedData == null || Arrays.equals(changedData, origData)) {
            return new WebResourceResponse(mimeType, charset, new ByteArrayInputStream(origData));
        } else {
            return new WebResourceResponse(mimeType, charset, new ByteArrayInputStream(changedData));
        }
    }

    @Override
    public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
        if (delegate == null) super.doUpdateVisitedHistory(view, url, isReload);
        else delegate.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public boolean equals(Object o) {
        // With a delegate, the wrapper is equal to itself and to anything the delegate calls
        // equal, including the delegate itself when its equals is reflexive.
        if (delegate == null) return super.equals(o);
        else return o == this || delegate.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the delegate's hash so that the wrapper and its delegate, which equals treats as
        // equal, hash alike.
        if (delegate == null) return super.hashCode();
        else return delegate.hashCode();
    }

    @Override
    public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
        if (delegate == null) super.onFormResubmission(view, dontResend, resend);
        else delegate.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url) {
        if (delegate == null) super.onLoadResource(view, url);
        else delegate.onLoadResource(view, url);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onPageCommitVisible(android.webkit.WebView view, String url) {
        if (delegate == null) super.onPageCommitVisible(view, url);
        else delegate.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        if (delegate == null) super.onPageFinished(view, url);
        else delegate.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        if (delegate == null) super.onPageStarted(view, url, favicon);
        else delegate.onPageStarted(view, url, favicon);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
        if (delegate == null) super.onReceivedClientCertRequest(view, request);
        else delegate.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        if (delegate == null) super.onReceivedError(view, errorCode, description, failingUrl);
        else delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        if (delegate == null) super.onReceivedError(view, request, error);
        else delegate.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) super.onReceivedHttpAuthRequest(view, handler, host, realm);
        else delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate == null) super.onReceivedHttpError(view, request, errorResponse);
        else delegate.onReceivedHttpError(view, request, errorResponse);
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onReceivedLoginRequest(android.webkit.WebView view, String realm, @Nullable String account, String args) {
        if (delegate == null) super.onReceivedLoginRequest(view, realm, account, args);
        else delegate.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) super.onReceivedSslError(view, handler, error);
        else delegate.onReceivedSslError(view, handler, error);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
        // The delegate's or default's return value is passed straight back to the WebView.
        if (delegate == null) return super.onRenderProcessGone(view, detail);
        else return delegate.onRenderProcessGone(view, detail);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    public void onSafeBrowsingHit(android.webkit.WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        if (delegate == null) super.onSafeBrowsingHit(view, request, threatType, callback);
        else delegate.onSafeBrowsingHit(view, request, threatType, callback);
    }

    @Override
    public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
        if (delegate == null) super.onScaleChanged(view, oldScale, newScale);
        else delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) super.onTooManyRedirects(view, cancelMsg, continueMsg);
        else delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
        if (delegate == null) super.onUnhandledKeyEvent(view, event);
        else delegate.onUnhandledKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
        if (delegate == null) return super.shouldOverrideKeyEvent(view, event);
        else return delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String oldUrl) {
        // The delegate sees the stripped URL, but the asset check and the asset name below use
        // oldUrl, so any query it carries stays in the registered name.
        String url = removeHeaderKeyParam(oldUrl);
        boolean handled = (delegate == null) ? super.shouldOverrideUrlLoading(view, url) : delegate.shouldOverrideUrlLoading(view, url);

        if (isLocalHtmlUrl(oldUrl, WebViewClient.LOCALASSET) && !handled) {
            String assetName = oldUrl.substring(oldUrl.indexOf(LOCALASSET_TAG) + LOCALASSET_TAG.length());
            AssetApkBuilder.registerAsset(assetName);
        }

        return handled;
    }


    @Override
    public String toString() {
        // With a delegate, the wrapper prints as the delegate does.
        if (delegate == null) return super.toString();
        else return delegate.toString();
    }
}
