package com.valvivik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.valvivik.net.WebKit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * connectWebView, the protecting WebViewClient, local asset pages and charset detection.
 */
@RunWith(RobolectricTestRunner.class)
public class WebProtectionTest {
    static final String HTML = "<html><body>你好</body></html>";
    Application app;

    @Before
    public void start() {
        app = TestSdk.start();
    }

    @Test
    public void connectWebViewTurnsJavaScriptOnAndAddsTheInterface() {
        WebView webView = new WebView(app);
        assertEquals(0, MSecClient.connectWebView(webView));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Helper helper = (Helper) shadowOf(webView).getJavascriptInterface("Z8XHJJY");
        assertEquals("{\"packageName\":\"com.valvivik\",\"appName\":\"com.valvivik\"}", helper.getAppInfo());
        helper.updateUiData("/ui/main");
        assertTrue(MSecClient.getSdkInfo().endsWith(";ui=/ui/main"));
        assertEquals(-1, MSecClient.connectWebView(null));
    }

    @Test
    public void protectedPagesGetProtectedHtmlAndOtherResponsesStay() throws IOException {
        final List<String> seen = new ArrayList<>();
        WebViewClient client = new WebViewClient(new android.webkit.WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                seen.add(url);
                return new WebResourceResponse("text/html", null,
                        new ByteArrayInputStream(HTML.getBytes(StandardCharsets.UTF_8)));
            }
        });
        WebView view = new WebView(app);
        WebResourceResponse page = client.shouldInterceptRequest(view, "http://localhost/page.html?X-MSec-Token=1-0-ab");
        assertEquals("http://localhost/page.html", seen.get(0));
        assertEquals("UTF-8", page.getEncoding());
        byte[] data = CoreJobsTest.readAll(page.getData());
        assertTrue(MSecClient.isSpecialFile(data));
        assertTrue(new String(data, StandardCharsets.UTF_8).endsWith(HTML));
        assertFalse(MSecClient.isSpecialFile(HTML.getBytes(StandardCharsets.UTF_8)));
        // protecting protected HTML changes nothing
        assertArrayEquals(data, MSecClient.protectHtmlData(data));

        WebResourceResponse form = client.shouldInterceptRequest(view, "http://localhost/form");
        assertTrue(MSecClient.isSpecialFile(CoreJobsTest.readAll(form.getData())));
        WebResourceResponse image = client.shouldInterceptRequest(view, "http://localhost/logo.png");
        assertFalse(MSecClient.isSpecialFile(CoreJobsTest.readAll(image.getData())));
        WebResourceResponse foreign = client.shouldInterceptRequest(view, "http://example.org/page.html");
        assertFalse(MSecClient.isSpecialFile(CoreJobsTest.readAll(foreign.getData())));
    }

    @Test
    public void localAssetPagesAreServedProtected() throws IOException {
        WebViewClient client = new WebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(new WebView(app), "file:///android_asset/page.html"));
        File apk = new File(app.getFilesDir(), "_updated_Apk_data_0.apk");
        try (ZipFile zip = new ZipFile(apk)) {
            byte[] page = CoreJobsTest.readAll(zip.getInputStream(zip.getEntry("assets/page.html")));
            assertTrue(MSecClient.isSpecialFile(page));
            assertNotNull(zip.getEntry("AndroidManifest.xml"));
        }
    }

    @Test
    public void webViewFactoryHookLogsWhereThePlatformRefuses() {
        MSecClient.logDetail(true);
        MSecClient.protectLocalHtml();
        assertTrue(MSecClient.isLocalHtmlMode());
        assertTrue(ShadowLog.getLogsForTag("MSec").stream()
                .anyMatch(l -> l.msg.equals("6201")));
        assertFalse(WebViewHooks.installed);
    }

    static String detect(String text, String charset) {
        return CharsetDetector.detectCharset(text.getBytes(Charset.forName(charset)));
    }

    @Test
    public void charsetDetectorNamesEachSample() {
        String chinese = "<p>你好，世界。這是測試。</p>\n";
        assertEquals("UTF-8", detect(chinese, "UTF-8"));
        assertEquals("UTF-8", detect("\uFEFF" + chinese, "UTF-8"));
        assertEquals("UTF-8", detect("plain ascii", "UTF-8"));
        assertEquals("UTF-16BE", detect("\uFEFF" + chinese, "UTF-16BE"));
        assertEquals("UTF-16LE", detect("\uFEFF" + chinese, "UTF-16LE"));
        assertEquals("UTF-16BE", detect("<html>" + chinese, "UTF-16BE"));
        assertEquals("UTF-16LE", detect("<html>" + chinese, "UTF-16LE"));
        assertEquals("GBK", detect("你好，世界。这是测试。", "GBK"));
        assertEquals("BIG5", detect("你好，世界。這是測試。", "Big5"));
    }

    @Test
    public void utf8ProberRefusesBrokenSequences() {
        Utf8Prober prober = new Utf8Prober();
        assertTrue(prober.handleByte(0xE4));
        assertFalse(prober.canConclude());
        assertFalse(prober.handleByte(0x41));
        assertFalse(prober.handleByte(0x41));
        assertFalse(new Utf8Prober().handleByte(0xC0));
    }

    @Test
    public void utf16ProberNeedsAZeroHighByteAndOrderedSurrogates() {
        Utf16BeProber prober = new Utf16BeProber();
        for (int b : new byte[]{0x4F, 0x60, (byte) 0xD8, 0x3D, (byte) 0xDE, 0x00}) {
            assertTrue(prober.handleByte(b & 0xff));
        }
        assertFalse(prober.canConclude());
        prober.handleByte(0x00);
        prober.handleByte(0x41);
        assertTrue(prober.canConclude());
        Utf16LeProber le = new Utf16LeProber();
        le.handleByte(0x00);
        assertFalse(le.handleByte(0xDC));
    }
}
