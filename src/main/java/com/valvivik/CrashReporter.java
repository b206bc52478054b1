/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it writes a one-line
 * log (a dump path, then a quoted report header) to crashLogPath and then passes the throwable on
 * to the handler that was there before. Later, uploadIfDue reads that log, or falls back to the
 * first .dmp file in dumpDir, gzips and Base64-encodes any dump, and POSTs header and dump as
 * length-prefixed chunks to the URL built by saveCrashUrl and kept in the "RsSdkCfg" preferences.
 * The static appContext is set by the constructor and read by every preference helper, so an
 * instance must exist before those helpers run. A 200 response deletes the log and dumps and
 * records the post time, which limits uploads to one per four hours.
 */
package com.valvivik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Static and shared by all instances, so the most recently constructed reporter decides which
     * context the preference helpers use.
     */
    public static Context appContext;
    public static ReentrantReadWriteLock dumpLock = new ReentrantReadWriteLock();
    /**
     * The initial value is replaced in the constructor; saveCrashUrl appends whatever value is
     * current to the normalised base path.
     */
    public static String endpointPath = "C7AyTrxoWxGd";
    /**
     * An empty string means "not loaded yet"; getCrashUrl then fills it from preferences.
     */
    public static String crashUrl = "";
    /**
     * Captured before this object replaces it, so uncaughtException can still hand crashes on to
     * the previous handler.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    public String crashLogPath;
    public String dumpDir;

    /**
     * pathPrefix is concatenated without a separator, so "/d/x/" gives "/d/x/.msdk-crash-log" and
     * "/d/x/files", while "/d/x" would give "/d/x.msdk-crash-log".
     */
    public CrashReporter(Context appCtx, String pathPrefix) {
        appContext = appCtx;
        endpointPath = MSecClient._99a4566a102973655a55dc0390b0b27853();
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.crashLogPath = pathPrefix + ".msdk-crash-log";
        this.dumpDir = pathPrefix + "files";
    }

    public static String getCrashLogPath(CrashReporter reporter) {
        return reporter.crashLogPath;
    }

    public static ReentrantReadWriteLock getLock() {
        return dumpLock;
    }

    public static Context getContext() {
        return appContext;
    }

    public static void markPostTime() {
        savePostTime();
    }

    /**
     * Keeps only the scheme, authority and path, dropping any query or fragment. A path of "/api"
     * becomes "/api/" followed by endpointPath. A malformed URL leaves both the field and the
     * stored preference unchanged.
     */
    public static void saveCrashUrl(String baseUrl) {
        try {
            URL url = new URL(baseUrl);
            String path = url.getPath();

            if (path != null) {
                if (!path.endsWith("/"))
                    path += "/";

                crashUrl = url.getProtocol() + "://" + url.getAuthority() + path + endpointPath;
                SharedPreferences config = appContext.getSharedPreferences("RsSdkCfg", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = config.edit();
                editor.putString("crashURL", crashUrl);
                editor.commit();
            }
        } catch (MalformedURLException ex) {
        }
    }

    /**
     * Only the stored preference is removed; the in-memory crashUrl survives, so getCrashUrl keeps
     * returning it for the rest of this process.
     */
    public static void clearCrashUrl() {
        SharedPreferences config = appContext.getSharedPreferences("RsSdkCfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.remove("crashURL");
        editor.commit();
    }

    public static String getCrashUrl() {
        if (!"".equals(crashUrl)) {
            return crashUrl;
        } else {
            SharedPreferences config = appContext.getSharedPreferences("RsSdkCfg", Context.MODE_PRIVATE);
            crashUrl = config.getString("crashURL", "");
            return crashUrl;
        }
    }

    /**
     * The time is stored as a string. When it is missing the result is 0, which makes the first
     * upload due at once. A non-numeric value would throw NumberFormatException.
     */
    public static long getPostTime() {
        SharedPreferences config = appContext.getSharedPreferences("RsSdkCfg", Context.MODE_PRIVATE);
        String result = config.getString("postTime", "");
        return "".equals(result) ? 0 : Long.parseLong(result);
    }

    public static void savePostTime() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences config = appContext.getSharedPreferences("RsSdkCfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString("postTime", String.valueOf(currentTime));
        editor.commit();
    }

    /**
     * If several threads share the name, the last one in the iteration wins. If none matches, the
     * current thread's stack is returned. An empty or null name returns "".
     */
    public String getThreadStackTrace(String threadName) {
        if (TextUtils.isEmpty(threadName))
            return "";

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Thread[] threadArray = threads.toArray(new Thread[threads.size()]);
        Thread thread = Thread.currentThread();
        for (Thread threadItem : threadArray) {
            if (threadItem.getName().equals(threadName)) {
                thread = threadItem;
            }
        }

        StackTraceElement[] frames = thread.getStackTrace();
        String trace = "";
        for (StackTraceElement line : frames) {
            trace += line.toString() + "\n";
        }

        return trace;
    }

    /**
     * An empty signal leaves sdkUID empty; the upload path uses that form when no crash log
     * exists.
     */
    public final String buildReportHeader(String signal, String stackBT) {
        String sdkUID = "";
        if (!"".equals(signal))
            sdkUID = MSecClient._60159906802df5928b4151ebb2aee5f715();

        String app_id = "";
        String app_vername = "";
        String vercode = "";
        if (appContext != null) {
            app_id = appContext.getPackageName();

            PackageManager pkManager = appContext.getPackageManager();
            try {
                PackageInfo pinfo = pkManager.getPackageInfo(app_id,
                        PackageManager.GET_CONFIGURATIONS);
                app_vername = pinfo.versionName;
                vercode = String.valueOf(pinfo.versionCode);
            } catch (PackageManager.NameNotFoundException ex) {
            }
        }

        String base64Encoded = "";
        // The stack is Base64-encoded so its spaces, quotes and newlines cannot break the quoted,
        // space-separated fields.
        if (!stackBT.equals("")) {
            base64Encoded = Base64.encodeToString(stackBT.getBytes(), Base64.NO_WRAP);
        }

        // Eight placeholders, in this order: brand_model, OS release, package name, sdkUID,
        // version code, version name, signal and encoded stack.
        String HEADER_TEMPLATE = "B \"%s\" \"Android\" \"%s\" 20221031 \"%s\" \"%s\" \"21.09.5_8bf5267\" \"%s\" \"%s\" \"%s\" \"%s\"";
        return String.format(HEADER_TEMPLATE, Build.BRAND + "_" + Build.MODEL, android.os.Build.VERSION.RELEASE,
                app_id, sdkUID, vercode, app_vername, signal, base64Encoded);
    }

    public final String stackTraceToString(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        e.printStackTrace(writer);
        writer.close();
        return stringWriter.toString();
    }

    /**
     * Removes only regular files whose path ends in ".dmp". A missing or unreadable directory
     * makes listFiles return null, and the method returns without doing anything.
     */
    public final void deleteDumpFiles() {
        File directory = new File(dumpDir);
        if (directory.listFiles() == null) {
            return;
        }

        for (File file : directory.listFiles()) {
            if (!file.isFile())
                continue;

            String ext = file.getPath().substring(file.getPath().length() - 4);
            if (ext.equals(".dmp")) {
                file.delete();
            }
        }
    }

    // Writes the segment length as a little-endian prefix of headerLen bytes, followed by the segment itself.
    public final void writeChunk(OutputStream os, byte[] segment, int headerLen) throws IOException {
        // A null segment sends a zero length and no body. Only the low headerLen bytes of the
        // length are written, so headerLen 2 caps the length at 65535 and headerLen 1 caps it at
        // 255. For example, a 300-byte segment with headerLen 2 writes 0x2C 0x01.
        if (segment == null) {
            os.write(intToBytes(0), 0, headerLen);
        } else {
            os.write(intToBytes(segment.length), 0, headerLen);
            os.write(segment);
        }
    }

    /**
     * The file holds appPath, one space, then the header. uploadIfDue splits on the first space,
     * so appPath must not contain spaces, and "-" means there is no dump. Each call overwrites the
     * previous log, and all failures are swallowed.
     */
    public void writeCrashLog(String signal, String stackTrace, String appPath) {

        FileOutputStream fos = null;
        try {
            String header = buildReportHeader(signal, stackTrace);
            header = appPath + " " + header;

            fos = new FileOutputStream(crashLogPath);
            fos.write(header.getBytes());
            fos.flush();

        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Little-endian: 258 becomes {0x02, 0x01, 0x00, 0x00}.
     */
    public final byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 0 & 0xff);
        bytes[1] = (byte) (value >> 8 & 0xff);
        bytes[2] = (byte) (value >> 16 & 0xff);
        bytes[3] = (byte) (value >> 24 & 0xff);
        return bytes;
    }

    /**
     * Returns null on IOException; uploadIfDue then sends the uncompressed dump.
     */
    public final byte[] compress(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipos = new GZIPOutputStream(bos);
            gzipos.write(data);
            gzipos.close();
        } catch (IOException e) {
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * Returns the first ".dmp" file in listing order, or "" when there is none or the directory
     * cannot be listed.
     */
    public final String findDumpFile() {
        File directory = new File(dumpDir);
        File[] files = directory.listFiles();
        if (files == null) {
            return "";
        }

        File dumpFile = null;
        for (File file : files) {
            if (!file.isFile())
                continue;

            String ext = file.getPath().substring(file.getPath().length() - 4);
            if (ext.equals(".dmp")) {
                dumpFile = file;
                break;
            }
        }

        return dumpFile == null ? "" : dumpFile.getAbsolutePath();
    }

    public final String buildDumpName() {
        String versionName = "";
        if (appContext != null) {
            String packageName = appContext.getPackageName();
            PackageManager packageManager = appContext.getPackageManager();

            try {
                PackageInfo pinfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_CONFIGURATIONS);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Seconds since the epoch, which are divided by 60 below so that the name changes once a
        // minute; for example, 1,200,000 s gives "20000".
        long now = System.currentTimeMillis() / 1000;
        String template = "A_%s_%s_%s%s_21.09.5_8bf5267_202210311701_%s_%s.dump";
        return String.format(template, Build.CPU_ABI, Build.VERSION.RELEASE, Build.BRAND, Build.MODEL,
                versionName, Long.toString(now / 60));
    }

    /**
     * Returns at once and does the work on a new thread. The whole body runs under the write lock,
     * which is released in finally, so the early returns inside try also unlock.
     */
    public void uploadIfDue() {
        long pt = getPostTime();
        long now = System.currentTimeMillis();

        // upload at most once every four hours
        if ((now - pt) >= 4 * 60 * 60 * 1000) {
            // The interval is 4 × 60 × 60 × 1000 = 14,400,000 ms since the last successful post.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // the write lock keeps two threads from uploading at once
                    getLock().writeLock().lock();
                    String dumpName = "";

                    FileInputStream fis = null;
                    try {
                        File crashFile = new File(getCrashLogPath(CrashReporter.this));
                        String dumpPath = "";

                        boolean hasCrashLog = true;
                        StringBuilder headerBuilder = new StringBuilder();

                        // With no crash log, a leftover dump is still sent under a freshly built
                        // header that has no signal. With neither a log nor a dump, there is
                        // nothing to send.
                        if (!crashFile.exists()) {
                            hasCrashLog = false;
                            dumpPath = findDumpFile();
                            if (dumpPath.equals("")) {
                                return;
                            }
                        }

                        if (hasCrashLog) {
                            fis = new FileInputStream(crashFile.getAbsoluteFile());
                            // available() serves as the file size here, and the whole log is read
                            // in one call.
                            int dataSize = fis.available();
                            byte[] data = new byte[dataSize];

                            fis.read(data, 0, dataSize);
                            String dataStr = new String(data);
                            // The first space-separated token is the appPath written by
                            // writeCrashLog, and the +1 below skips the space that follows it.
                            String[] dataArray = dataStr.split(" ");
                            dumpPath = dataArray[0];

                            headerBuilder.append(dataStr.substring(dumpPath.length() + 1));
                        } else {
                            headerBuilder.append(buildReportHeader("", ""));
                        }

                        byte[] payload = null;
                        // The "-" that uncaughtException writes means no dump file belongs to this
                        // crash.
                        if (!dumpPath.equals("-")) {
                            File dumpFile = new File(dumpPath);

                            if (dumpFile.exists() && dumpFile.isFile()) {
                                FileInputStream in = new FileInputStream(dumpPath);
                                byte[] dumpData = new byte[in.available()];
                                in.read(dumpData, 0, in.available());
                                in.close();

                                // dumpName is set only when a dump is actually read, so the
                                // header's final field stays "" otherwise.
                                dumpName = buildDumpName();
                                // the raw dump is sent when compression fails
                                payload = dumpData;
                                byte[] gzip = compress(dumpData);
                                if (gzip != null) {
                                    payload = Base64.encode(gzip, Base64.NO_WRAP);
                                }
                            }
                        }

                        headerBuilder.append(" \"" + dumpName + "\"");
                        // A null or empty result from this call aborts the upload and leaves all
                        // files in place for the next attempt.
                        byte[] header = MSecClient._17763e1ae2539125cd86916a64b6b78b16(headerBuilder.toString().getBytes());

                        if (header == null || header.length == 0)
                            return;

                        URL url = new URL(getCrashUrl());
                        final String postUrl = url.toExternalForm();
                        // A false result here also aborts without deleting anything.
                        if (!MSecClient._d2d8f8bf187ca5efc28b8e2095616b1851(postUrl))
                            return;

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        if (conn instanceof HttpsURLConnection) {
                            // A custom socket factory is installed only when CertHelper returns
                            // one; otherwise the connection keeps its default.
                            SSLSocketFactory socketFactory = CertHelper.getSSLSocketFactory(getContext());
                            if (socketFactory != null)
                                ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
                        }
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(20000);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        OutputStream os = conn.getOutputStream();

                        // Wire format: a 2-byte header length and the header, then either a 1-byte
                        // name length, the name, a 4-byte payload length and the payload, or a
                        // single zero byte.
                        writeChunk(os, header, 2);
                        if (payload != null) {
                            writeChunk(os, dumpName.getBytes(), 1);
                            writeChunk(os, payload, 4);
                        } else {
                            writeChunk(os, null, 1);
                        }

                        os.flush();
                        os.close();

                        int responseCode = conn.getResponseCode();
                        // Only HTTP 200 deletes files and records the post time. Any other code
                        // leaves both unchanged, so the next uploadIfDue call retries at once.
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            if (hasCrashLog && crashFile != null && crashFile.exists()) {
                                crashFile.delete();
                            }

                            deleteDumpFiles();
                            markPostTime();
                        }

                        conn.disconnect();
                    } catch (SocketException socketEx) {
                        clearCrashUrl();
                    } catch (Exception ex) {
                    } finally {
                        getLock().writeLock().unlock();
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // "-" as appPath tells the upload that there is no dump; the signal and stack travel in
        // the header instead.
        writeCrashLog("uncaught exception", stackTraceToString(throwable), "-");

        // The crash is passed on after the log is written, so the previous handler's usual
        // behaviour still follows.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
