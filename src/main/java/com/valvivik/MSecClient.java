/*
 * Connects app networking to the native library "msec" by way of static initialization and one
 * client object per URL. The initialize and initSDK paths store the application context once and
 * then run setupSdk, which prepares the data directory, app name, crash reporter, touch monitor,
 * environment and data reporting. initializeAllInOneStep also installs hooks into the network
 * libraries chosen by a bit mask, and runs the WebView hook on its own thread while setupSdk runs.
 * Each client holds a native handle and an encryption flag for its URL, and uses them for request
 * headers, response headers and bodies. Most entry points throw until appContext is set, so
 * initialization must come first.
 */
package com.valvivik;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.net.Uri;
import android.support.annotation.RequiresApi;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.SynchronousQueue;

public final class MSecClient {
    /**
     * Flag values for getRequestHeader. Each is a separate bit so they can be combined, and
     * NATIVE, being zero, adds none.
     */
    public final static int MSEC_FLAG_NATIVE = 0;
    public final static int MSEC_FLAG_WEBVIEW = 1;
    public final static int MSEC_FLAG_ENCRYPTED = 1 << 1;
    public final static int MSEC_FLAG_LOCAL_WEBVIEW = 1 << 3;
    public final static int MSEC_FLAG_CORDOVA_PLUGIN = 1 << 4;
    public final static int MSEC_FLAG_URL = 1 << 5;
    public final static int MSEC_FLAG_DATA_COLL = 1 << 7;


    /**
     * Bits that initializeAllInOneStep tests one at a time to decide which network library hooks
     * to install.
     */
    public final static int MSEC_USE_NET_LIB_WEB_VIEW = 1;
    public final static int MSEC_USE_NET_LIB_URL_OPEN_CONNECTION = 1 << 1;
    public final static int MSEC_USE_NET_LIB_OK_HTTP3 = 1 << 2;
    public final static int MSEC_USE_NET_LIB_ASYNC_HTTP_CLIENT = 1 << 3;
    public final static int MSEC_USE_NET_LIB_DEFAULT_HTTP_CLIENT = 1 << 4;
    public final static int MSEC_USE_NET_LIB_REACT_NATIVE = 1 << 5;
    public final static int MSEC_USE_NET_LIB_MS = 1 << 6;
    public final static int MSEC_USE_NET_LIB_ANDROID_ASYNC = 1 << 7;
    public final static int MSEC_USE_NET_LIB_DCLOUD_OK_HTTP3 = 1 << 8;
    /**
     * Combined mask. initSDK(Context) clears the WebView bit from it before use.
     */
    public final static int MSEC_USE_NET_LIB_ALL = 0xFFFB;
    /**
     * Set by protectBody and protectDC. Nothing in this class clears them again.
     */
    public static boolean bodyProtected;
    public static boolean mIsProtectDC;

    public static String appName = "";
    public static String authToken;
    /**
     * The pending flag is set by initializeWithDataCollectionPending and cleared by
     * startDataCollection, and each change is passed to native code. The active flag comes from a
     * native check in setupSdk and gates every DataReporter call made here.
     */
    public static boolean dataCollectionPending;
    public static boolean dataCollectionActive;
    /**
     * Battery fields are written by BatteryReceiver and read by addBatteryInfo. -1 means no
     * broadcast yet or an unrecognized value; batteryLevel starts at 0 instead.
     */
    public static int batteryStatus = -1;
    public static int batteryPlugged = -1;
    public static int batteryLevel;
    /**
     * Set at most once, by initAppContext, and used throughout as the "initialized" test.
     */
    public static Context appContext;
    /**
     * Keeping the stream open in a static field keeps its channel open, so the process lock taken
     * in getProcessLock lasts for the life of the process.
     */
    public static FileOutputStream lockStream;

    static {
        // Runs when the class is first initialized. Every native method declared below depends on
        // this library.
        System.loadLibrary("msec");
    }

    /**
     * Passed as the first argument (named index there) to the private native calls made by
     * instance methods.
     */
    public int nativeHandle;
    public boolean encryptionEnabled;
    public String url;

    /**
     * A null or malformed URL is not rejected; it is logged and replaced by "". For example "not a
     * url" throws MalformedURLException and becomes "". The native result is then stored and used
     * for both the handle and the encryption flag.
     */
    public MSecClient(String url) {
        if (appContext == null) {
            throw new RuntimeException("MSec: Uninitialized");
        }

        try {
            if (url == null) {
                url = "";
                Logger.log(4001);
            } else {
                // Built only to validate the string; the object is discarded.
                new URL(url);
            }
        } catch (MalformedURLException ex) {
            url = "";
            Logger.log(4001);
        }

        this.url = _e747b5ec8645ee0883b534e1d1db68779(url);
        nativeHandle = _16ac5397a83fe443176a9b680063bd906(this.url);
        encryptionEnabled = _fea1a2e326db704821a97d0c33a29e9521(this.url);
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    /**
     * initAppContext returns true only once, so a second call does nothing, even with a different
     * authKey.
     */
    public static synchronized void initialize(Context context, String authKey) {
        if (context == null) {
            Logger.log(1007);
            throw new IllegalArgumentException("MSec: context is null!");
        }

        if (initAppContext(context)) {
            setupSdk(authKey);
        }
    }

    public static void initSDK(Context context) {
        // Uses every library hook except WebView.
        initSDK(context, MSEC_USE_NET_LIB_ALL & (~MSEC_USE_NET_LIB_WEB_VIEW));
    }

    /**
     * Clears local HTML mode, marks data collection pending, then runs the full initialization
     * with the given mask.
     */
    public static void initSDK(Context context, int msec_current_net_use) {
        Logger.log(1101);
        localHtmlMode = false;
        initializeWithDataCollectionPending(null, null);
        initializeAllInOneStep(context, null, msec_current_net_use);
    }

    public static void initSDK(Context context, int msec_current_net_use, String authKey) {
        // authKey goes to native code before initialization starts.
        _5f12a7c851c065bfed7a572b37a7d88024(authKey);
        initSDK(context, msec_current_net_use);
    }

    public static synchronized void initialize(Context context, String authKey, String appId) {
        // appId goes to the same native call that initSDK uses for authKey, followed by the normal
        // initialize.
        _5f12a7c851c065bfed7a572b37a7d88024(appId);
        initialize(context, authKey);
    }

    /**
     * Both arguments are ignored. The method only raises the pending flag and forwards it, so
     * startDataCollection is needed later to clear it.
     */
    public static synchronized void initializeWithDataCollectionPending(Context context, String authKey) {
        dataCollectionPending = true;
        _c388aa555e1be25c3fae68bf0c9c532926(dataCollectionPending);
    }

    /**
     * Sets the context on the first call only. It then runs the WebView hook and setupSdk in
     * parallel, waits for the hook, and installs each further hook whose bit is set in flags.
     */
    public static synchronized void initializeAllInOneStep(Context context, String authKey,
                                                           final int flags) {

        if (context == null) {
            Logger.log(1007);
            throw new IllegalArgumentException("MSec: context is null!");
        }

        if (initAppContext(context)) {
            // The WebView hook runs on its own thread while the SDK is set up; wait for it afterwards
            final SynchronousQueue<Integer> resultQueue = new SynchronousQueue<Integer>();
            new Thread(new Runnable() {
                public void run() {
                    // Exceptions from the hook are swallowed, and the normal put below still
                    // happens.
                    try {
                        if ((flags & MSEC_USE_NET_LIB_WEB_VIEW) != 0) {
                            WebViewHooks.hookWebViewFactory(context);
                        }
                    } catch (Exception ex) {
                    } catch (Throwable t) {
                        // Any other Throwable still hands a value to the queue before it is
                        // rethrown, so the take below cannot wait forever.
                        try {
                            resultQueue.put(0);
                        } catch (Exception ex) {
                        }
                        throw t;
                    }
                    try {
                        // A SynchronousQueue put blocks until the main thread reaches take, which
                        // happens only after setupSdk returns.
                        resultQueue.put(0);
                    } catch (Exception ex) {
                    }
                }
            }).start();

            setupSdk(authKey);

            try {
                // Blocks until the hook thread is done. An interruption is ignored and the method
                // goes on.
                resultQueue.take();
            } catch (Exception ex) {
            }

            if ((flags & MSEC_USE_NET_LIB_URL_OPEN_CONNECTION) != 0 ) {
                UrlConnectionHook.install();
            }

            if ((flags & MSEC_USE_NET_LIB_REACT_NATIVE) != 0) {
                ReactOkHttpHook.installFactory();
            }

            if ((flags & MSEC_USE_NET_LIB_MS) != 0) {
                CoreHttpHook.init(appContext);
            }
            if ((flags & MSEC_USE_NET_LIB_DEFAULT_HTTP_CLIENT) != 0) {
                try {
                    // Class.forName checks that the library is present. If it is not, the
                    // exception is caught and logged, and only that hook is skipped.
                    Class.forName("org.apache.http.client.HttpClient");
                    ApacheHttpHook.installHooks(context);
                } catch (Exception e) {
                    Logger.logDebug(6205);
                }

            }
            if ((flags & MSEC_USE_NET_LIB_OK_HTTP3) != 0) {
                try {
                    Class.forName("okhttp3.EventListener");
                    EventListenerInstaller.install(context);
                } catch (Exception e) {
                    Logger.logDebug(6211);
                }
            }

            if ((flags & MSEC_USE_NET_LIB_DCLOUD_OK_HTTP3) != 0) {
                try {
                    Class.forName("dc.squareup.okhttp3.EventListener");
                    NetworkHookInstaller.installHooks(context);
                } catch (Exception e) {
                    Logger.logDebug(6219);
                }
            }

            if ((flags & MSEC_USE_NET_LIB_ASYNC_HTTP_CLIENT) != 0) {
                try {
                    Class.forName("cz.msebera.android.httpclient.message.BasicLineFormatter");
                    HeaderHooks.install();
                } catch (Exception e) {
                    Logger.logDebug(6207);
                }
            }

            if ((flags & MSEC_USE_NET_LIB_ANDROID_ASYNC) != 0) {
                try {
                    Class.forName("com.koushikdutta.async.http.AsyncHttpClientMiddleware");
                    AsyncHttpHooks.installHooks();
                } catch (Exception e) {
                    Logger.logDebug(6217);
                }
            }

            try {
                // Only loads the class, which runs its static initializer. If the class is absent,
                // this is logged.
                Class.forName("com.valvivik.net.flutter.FlutterPluginMsec");
            } catch (Exception e) {
                Logger.logDebug(6221);
            }
        }
    }

    /**
     * The check and the set happen under the class lock, so among concurrent callers exactly one
     * gets true. It stores the application context, not the context passed in.
     */
    public static boolean initAppContext(Context context) {
        boolean firstInit = false;
        synchronized (MSecClient.class) {
            if (appContext == null) {
                appContext = context.getApplicationContext();
                firstInit = true;
            }
        }
        return firstInit;
    }

    /**
     * Throws if called before the context is stored. The order matters: dataDir must be set before
     * the crash reporter and the process lock use it.
     */
    public static void setupSdk(String authKey) {

        if (appContext == null) {
            Logger.log(1007);
            throw new IllegalArgumentException("MSec: context is null!");
        }

        dataDir = getDataDir(appContext);

        getAppName(appContext);

        _94bdc9e25109b596d878ea1b9d8b9a6c0();

        sCrashHandler = new CrashReporter(appContext, dataDir);
        // Only one process will upload crash if exists
        if (getProcessLock(appContext, ".tmplock")) {
            sCrashHandler.uploadIfDue();
        }
        TouchHookInstaller.startTouchMonitor();

        Environment.init(appContext);
        if (authKey != null) {
            // authToken is replaced only when a key is supplied; a null key keeps any earlier
            // token.
            authToken = DataReporter.normalizeUrl(authKey);
        }
        // The native result decides whether DataReporter is initialized at all.
        dataCollectionActive = _27bc90bc40c0cc7ce5fdbc7f6941e1ef5();
        if (dataCollectionActive) {
            DataReporter.init(appContext, authKey);
        }

    }

    /**
     * tryLock does not block and returns null when another process holds the lock. On success the
     * stream stays open in lockStream; on failure it is closed. Any exception gives false.
     */
    public static boolean getProcessLock(Context context, String lockPath) {
        try {
            String lockSrc = getDataDir(context) + lockPath;
            File lockFile = new File(lockSrc);
            try {
                lockStream = new FileOutputStream(lockFile);
                FileChannel lockChannel = lockStream.getChannel();
                try {
                    FileLock fl = lockChannel.tryLock();
                    if (fl != null) {
                        return true;
                    }
                } catch (IOException e) {

                }
                lockStream.close();
            } catch (FileNotFoundException e2) {

            }
        } catch (Exception e3) {
        }
        return false;
    }

    /**
     * Returns the app data directory with a trailing "/", or null if the lookup throws.
     */
    public static String getDataDir(Context context) {
        String dir = null;
        try {
            dir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
            dir = dir + "/";
        } catch (Exception e) {
        }
        return dir;
    }

    /**
     * On failure appName keeps its previous value, which is initially "".
     */
    public static void getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            appName = (String) pm.getApplicationLabel(context.getApplicationInfo());
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" before initialization without calling native code.
     */
    public static String getAppInfo() {
        if (appContext == null) {
            return "";
        }
        return _ts_getAppInfoForJs();
    }

    public static native String _ts_getAppInfoForJs();

    public static native void _ts_updateUiData(String path);

    public static void updateUiData(String path) {
        _ts_updateUiData(path);
    }

    /**
     * Static native entry points need no instance. The private ones further down take the handle
     * and URL of a client.
     */
    public static native String _8d02b47ac756bdb500d06c0452d9b0d827();

    public static native String _36802355c66de5ba13f6c3fd29865ea314();

    public static native String _55cb6c5aa0ea88a19db14e65c23f9b0f12(String dataType, int flags);

    public static native void _590fc1933cdc95e3893429ef4c81844a23(Object obj);

    public static native String _60159906802df5928b4151ebb2aee5f715();

    public static native void _c388aa555e1be25c3fae68bf0c9c532926(boolean enable);

    public static native boolean _fea1a2e326db704821a97d0c33a29e9521(String url);

    public static native boolean _94bdc9e25109b596d878ea1b9d8b9a6c0();

    public static native boolean _27bc90bc40c0cc7ce5fdbc7f6941e1ef5();

    public static native boolean _4dfa44ca9b6f0b49d5104243d52bd6e119(String url);

    public static native boolean _5189ac3000622c802913362b79675e0122(byte[] data);

    public static native void _5a8090a622a0bbf39265a8dcea4fa6f425(String url1, String url2);

    public static native String _31f75d33a8bf72c8b869fdcf4d4eeba913(String url);

    public static native byte[] _17763e1ae2539125cd86916a64b6b78b16(byte[] data);


    public static native Object _68c6cd1e8b9a8afd7692f3525e05664529(Context context, Class cls) throws Throwable;

    public static native byte[] _86688b0c27aa8efab34d6fa61e043bf728(byte[] data);

    public static native String _72e2033d0479a5edcf7a34f06a2309fb10();

    public static native String _8b1a37775e26e41244c425194a838bfc20(String token);

    public static native String _c42c15a23f19b6314270c25760c46d9c17();

    public static native String _e0fed21d317aca617b80bb3778e93bbb18();

    public static native void _5f12a7c851c065bfed7a572b37a7d88024(String token);

    public static native String _99a4566a102973655a55dc0390b0b27853();

    public static native boolean _d2d8f8bf187ca5efc28b8e2095616b1851(String url);

    public static native boolean _2861444503536766737bd71d1e82d25043(String url);

    private native int _16ac5397a83fe443176a9b680063bd906(String url);

    private native String _e747b5ec8645ee0883b534e1d1db68779(String url);

    private native int _e9127381c07131d8d359bde1f5d203748(int handle, String headers, String url);

    private native byte[] _ee572ffd6529cc6733cb592b36619edf2(int index, String url, byte[] data);

    private native byte[] _f31c86707c7c01c958ee207ef05407cc1(int index, String url, byte[] data);

    private native byte[] _30d156c0dcaa7a0b3cde4b08887db83a3(int index, String url, byte[] data);

    private native byte[] _b6601c47efe30013cb8300d70c2dbefd4(int index, String url, byte[] data);

    private native String _45e33db7a8d21eebff4c0e7556812e267(int index, int index2, String url);

    public static native int _bbd9706d08f054c3e097a68ee001006811(String url, String headers);

    /**
     * A null URL gives false without a native call. Otherwise the result is true when the native
     * lookup returns anything other than "".
     */
    public static boolean hasValue(String url) {
        if (url == null) {
            return false;
        }
        return !"".equals(_31f75d33a8bf72c8b869fdcf4d4eeba913(url));
    }

    public static void sendObject(Object obj) {
        _590fc1933cdc95e3893429ef4c81844a23(obj);
    }

    public static CrashReporter sCrashHandler;

    /**
     * Repeats the native check used for encryptionEnabled in the constructor, but evaluates it
     * again now.
     */
    public boolean isUrlAllowed() {
        return _fea1a2e326db704821a97d0c33a29e9521(url);
    }

    /**
     * Unlike encryptRequestBody, the two byte methods here always call native code, whatever
     * encryptionEnabled is.
     */
    public byte[] encryptBytes(byte[] data) {
        return _ee572ffd6529cc6733cb592b36619edf2(nativeHandle, url, data);
    }

    public byte[] decryptBytes(byte[] data) {
        return _f31c86707c7c01c958ee207ef05407cc1(nativeHandle, url, data);
    }

    /**
     * Wraps the stream only when encryption is enabled; otherwise the same stream is returned.
     */
    public OutputStream encryptRequestBody(OutputStream cryptoOs) {
        return encryptionEnabled
                ? new TSOutputStream(cryptoOs, this)
                : cryptoOs;
    }

    public byte[] encryptRequestBody(byte[] data) {
        Logger.logDebug(5004);
        return encryptionEnabled ? _30d156c0dcaa7a0b3cde4b08887db83a3(nativeHandle, url, data) : data;
    }

    public InputStream decryptResponseBody(InputStream cryptoIs) {
        return encryptionEnabled
                ? new TSInputStream(cryptoIs, this)
                : cryptoIs;
    }

    public byte[] decryptResponseBody(byte[] data) {
        Logger.logDebug(5005);
        return encryptionEnabled ? _b6601c47efe30013cb8300d70c2dbefd4(nativeHandle, url, data) : data;
    }

    /**
     * headerKey is static, so the first call from any client fetches it and every client reuses
     * it. If the fetch returns null, it is fetched again next time.
     */
    public String getHeaderKey() {
        Logger.logDebug(5001);
        if (headerKey == null) {
            headerKey = _c42c15a23f19b6314270c25760c46d9c17();
        }
        return headerKey;
    }

    public static String headerKey;

    public String getRequestHeader() {
        return getRequestHeader(MSEC_FLAG_NATIVE);
    }

    /**
     * getUrlWithToken passes MSEC_FLAG_URL here, and the no-argument overload passes
     * MSEC_FLAG_NATIVE.
     */
    public String getRequestHeader(int flag) {
        Logger.logDebug(5002);
        return _45e33db7a8d21eebff4c0e7556812e267(nativeHandle, flag, url);
    }

    /**
     * Null headers are treated as "". The native return code is passed back. On 0 with non-empty
     * headers, the URL is recorded with DataReporter (when active) and saved as the crash URL if
     * none is saved yet.
     */
    public int onResponseHeader(String initHeaders) {
        int ret;
        Logger.logDebug(5003);
        String headers = initHeaders == null ? "" : initHeaders;
        if ("".equals(headers)) {
            Logger.logDebug(8001);
        }
        ret = _e9127381c07131d8d359bde1f5d203748(nativeHandle, headers, url);
        if (ret == 0) {
            if (dataCollectionActive && !"".equals(headers)) {
                DataReporter.setUrlIfEmpty(url, true);
            }
            String origUrl = CrashReporter.getCrashUrl();
            if ("".equals(origUrl) && !"".equals(headers)) {
                CrashReporter.saveCrashUrl(url);
            }
        }
        return ret;
    }

    /**
     * Builds a new client on every call; nothing is cached.
     */
    public static MSecClient getClient(String url) {
        return new MSecClient(url);
    }

    /**
     * Clears the pending flag only once; repeated calls do nothing beyond the initialization
     * check.
     */
    public static synchronized void startDataCollection() {
        if (appContext == null) {
            Logger.log(1007);
            throw new IllegalArgumentException("MSec: context is null!");
        }
        if (dataCollectionPending) {
            Logger.log(1103);
            dataCollectionPending = false;
            _c388aa555e1be25c3fae68bf0c9c532926(dataCollectionPending);
        }
    }

    public static synchronized void startEnvDetection() {
        startDataCollection();
    }

    public static void startCollectBattery(Context context) {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering. Each call registers another receiver.
        context.registerReceiver(new BatteryReceiver(), new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    /**
     * Appends three fields, each followed by the separator. For example, status 2 (charging),
     * plugged 1 and level 80 with "|" give "2|1|80|", and status 4 (not charging) gives "4||80|".
     */
    public static void addBatteryInfo(StringBuilder builder, String separator) {
        builder.append(batteryStatus + separator);
        // Not charging leaves the plug field empty
        if (batteryStatus != BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            builder.append(batteryPlugged + separator);
        } else {
            builder.append(separator);
        }
        builder.append(batteryLevel + separator);
    }

    public static class BatteryReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                    // Scaled to a percentage with integer division; for example level 150 and
                    // scale 200 give 75. A scale of 0 throws ArithmeticException, which the catch
                    // swallows, so the plugged and status fields keep their old values.
                    batteryLevel = (intent.getIntExtra("level", 0) * 100) / intent.getIntExtra("scale", 100);
                    batteryPlugged = intent.getIntExtra("plugged", -1);
                    // Only AC, USB and wireless are kept; anything else becomes -1.
                    if (batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC && batteryPlugged != BatteryManager.BATTERY_PLUGGED_USB
                            && batteryPlugged != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                        batteryPlugged = -1;
                    }
                    batteryStatus = intent.getIntExtra("status", -1);
                    // Only charging, discharging, not charging and full are kept; others become -1.
                    if (batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING && batteryStatus != BatteryManager.BATTERY_STATUS_DISCHARGING
                            && batteryStatus != BatteryManager.BATTERY_STATUS_NOT_CHARGING && batteryStatus != BatteryManager.BATTERY_STATUS_FULL) {
                        batteryStatus = -1;
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    public static String getUrlWithToken(String url) {
        MSecClient client = getClient(url);
        String key = client.getHeaderKey();
        if (!(key == null || "".equals(key))) {
            String keyInUrl = Uri.parse(url).getQueryParameter(key);
            if (keyInUrl != null) {
                int pos = url.indexOf(key + "=");
                String kv = key + "=" + keyInUrl;

                // When the pair directly follows '?' and is followed by '&', the trailing '&' is
                // removed with it. In every other case the character before the pair is removed
                // with it.
                if (url.charAt(pos - 1) != '?' || url.length() <= kv.length() + pos || url.charAt(pos + kv.length()) != '&') {
                    url = url.replace(url.charAt(pos - 1) + kv, "");
                } else {
                    url = url.replace(kv + url.charAt(pos + kv.length()), "");
                }
                // A new client is built for the cleaned URL so the token is produced for the URL
                // without the old pair.
                client = getClient(url);
            }
            String token = client.getRequestHeader(MSEC_FLAG_URL);
            if (!(token == null || "".equals(token))) {
                String splitChar = url.contains("?") ? "&" : "?";
                int pos2 = url.indexOf("#");
                if (pos2 == -1) {
                    url = url + splitChar + key + "=" + token;
                } else {
                    url = new StringBuilder(url).insert(pos2, splitChar + key + "=" + token).toString();
                }
            }
        }
        return url;
    }

    public static boolean isSpecialFile(byte[] data) {
        return _5189ac3000622c802913362b79675e0122(data);
    }

    public static boolean isSpecialUrl(String url) {
        return _4dfa44ca9b6f0b49d5104243d52bd6e119(url);
    }

    /**
     * Starts true. initSDK sets it to false and protectLocalHtml sets it back to true.
     */
    public static boolean localHtmlMode = true;

    public static boolean isLocalHtmlMode() {
        return localHtmlMode;
    }

    public static void logDetail(boolean enabled) {
        Logger.log(1010);
        // Turns Logger output on or off after logging the change itself.
        Logger.printLog = enabled;
    }

    public static boolean isLogDetail() {
        return Logger.printLog;
    }

    public static void protectBody() {
        Logger.log(6106);
        bodyProtected = true;
    }

    public static void protectDC() {
        mIsProtectDC = true;
    }

    public static boolean isProtectBody() {
        return bodyProtected;
    }

    public static boolean isProtectDC() {
        return mIsProtectDC;
    }

    public static void protectKN() {
        // Passes two empty strings to the native call.
        protectKN("", "");
    }

    public static void protectKN(String label, String url) {
        _5a8090a622a0bbf39265a8dcea4fa6f425(label, url);
    }

    public static void protectLocalHtml() {
        Logger.log(1102);
        localHtmlMode = true;
        // Installs the WebView hook on the caller's thread with the stored application context.
        WebViewHooks.hookWebViewFactory(appContext);
    }

    public static byte[] protectHtmlData(byte[] data) {
        // Null input returns null without a native call.
        if (data != null) {
            return _86688b0c27aa8efab34d6fa61e043bf728(data);
        }
        return null;
    }

    @RequiresApi(api = 9)
    public static String getAuthenticateToken() {
        String result = null;
        Logger.logDebug(5006);
        // Returns null when no token was set or when the token is empty.
        if (authToken != null && !authToken.equals("")) {
            result = _8b1a37775e26e41244c425194a838bfc20(authToken);
        }
        return result;
    }

    public static void setDetectionServer(String url) {
        // Always forwards the URL with false. abab below does the same only when data collection
        // is active.
        DataReporter.setUrlIfEmpty(url, false);
    }

    public static void abab(String authKey) {
        if (dataCollectionActive) {
            DataReporter.setUrlIfEmpty(authKey, false);
        }
    }

    public static int connectWebView(WebView webView) throws IllegalArgumentException {
        return connectWebView(webView, null);
    }

    /**
     * Throws if called before initialization. Returns -1 for a null WebView; otherwise it enables
     * JavaScript, adds the Helper bridge under the fixed name and returns 0.
     */
    @TargetApi(24)
    public static int connectWebView(WebView webView, WebViewClient webViewClient)
            throws IllegalArgumentException {
        if (appContext == null) {
            throw new RuntimeException("MSec: Uninitialized");
        }

        if (webView == null) {
            Logger.log(2002);
            return -1;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Helper(), "Z8XHJJY");

        if (!webView.getSettings().getJavaScriptEnabled()) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        Logger.log(2001);
        return 0;
    }

    public static Object createMPassCoreHttpManager(Context c, Class cls) throws Throwable {
        return _68c6cd1e8b9a8afd7692f3525e05664529(c, cls);
    }

    /**
     * Does nothing until setupSdk has created the crash handler. The log includes the dump path
     * and the stack of the named thread.
     */
    public static void saveCrash(String dumpFile, String threadName) {
        if (sCrashHandler != null) {
            sCrashHandler.writeCrashLog("segment fault",
                    "dumpFile=" + dumpFile + "\ncall stack:\n" + sCrashHandler.getThreadStackTrace(threadName), dumpFile);
        }
    }

    public static String getSdkInfo() {
        return _e0fed21d317aca617b80bb3778e93bbb18();
    }

    public static String getVersion() {
        return _8d02b47ac756bdb500d06c0452d9b0d827();
    }

    /**
     * Set by setupSdk; it stays null before that or if the lookup fails.
     */
    public static String dataDir;

    public static void updateCollectionConfig(int config) {
        FeatureFlags.setCollectionConfig(config);
    }

    public static void setUserId(String userId) {
        // setUserId requires initialization, like the constructor.
        if (appContext == null) {
            throw new RuntimeException("MSec: Uninitialized");
        }
        DataReporter.updateInfo(userId);
    }

}
