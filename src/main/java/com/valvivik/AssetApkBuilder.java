/*
 * Wraps one app asset in a small generated apk and adds that apk to the app's AssetManager. The
 * asset's bytes go through MSecClient.protectHtmlData, and the apk also holds a fixed binary
 * manifest. registerAsset does the whole job and calls writeEntry once for each zip entry. The
 * static cache remembers each generated file's path, length and modification time. A later call
 * for the same asset name checks the file against those values before adding it again, and ends
 * the process if they differ.
 */
package com.valvivik;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Pair;

import com.valvivik.net.WebKit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AssetApkBuilder {

    /**
     * Where a generated apk lives, plus the length and modification time it had right after it was
     * written, so a later change to the file can be detected.
     */
    public static class CacheEntry {
        public String path;
        public long length;
        public long lastModified;
    }
    /**
     * Keyed by the asset name given to registerAsset. Its size also numbers new files: with two
     * entries cached, the next file ends in _2.apk.
     */
    public static Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

    /**
     * Does nothing when MSecClient.appContext is null. Any exception, such as a missing asset or a
     * failed reflective call, is caught here and not rethrown.
     */
    public synchronized static void registerAsset(String fileName){
        Context context = MSecClient.appContext;
        if (context != null) {
            ZipOutputStream zos = null;
            try {
                CacheEntry ce = cache.get(fileName);
                // A new apk is built when the name was never cached or its recorded file no longer
                // exists; otherwise the cached file is checked and added again.
                if(ce == null || !new File(ce.path).exists()){
                    ce = new CacheEntry();
                    ce.path = context.getFilesDir()+"/_updated_Apk_data_"+cache.size()+".apk";
                    File destFile = new File(ce.path);
                    // Clears any leftover file at this path before writing, and marks the file for
                    // deletion when the VM terminates normally.
                    destFile.delete();
                    destFile.deleteOnExit();

                    AssetManager assetManager = context.getAssets();
                    zos = new ZipOutputStream(new FileOutputStream(destFile));

                    boolean needCache = false;
                    writeEntry("AndroidManifest.xml", new ByteArrayInputStream(manifestBytes), zos);
                    // readFromStream gives the asset bytes in first. If it or protectHtmlData
                    // returns null, the apk holds only the manifest and is not cached, but it is
                    // still added as an asset path below.
                    Pair<byte[], String> data = WebView.readFromStream(assetManager.open(fileName));
                    if (data != null) {
                        byte[] protectedData = MSecClient.protectHtmlData(data.first);
                        if (protectedData != null) {
                            writeEntry("assets/" + fileName, new ByteArrayInputStream(protectedData), zos);
                            needCache = true;
                        }
                    }

                    // The stream is finished and closed before the file's length and time are
                    // read, so those values describe the complete archive. Setting zos to null
                    // stops the finally block from closing it again.
                    zos.finish();
                    zos.close();
                    zos = null;
                    if (needCache) {
                        ce.length = destFile.length();
                        ce.lastModified = destFile.lastModified();
                        cache.put(fileName, ce);
                    }

                    // register the generated apk as an additional asset path
                    AssetManager assets = context.getAssets();
                    // addAssetPath is hidden from the SDK, so it is looked up through
                    // Helper.getHiddenMethod and invoked by reflection on the context's
                    // AssetManager.
                    Method addAssetPathMethod = Helper.getHiddenMethod(AssetManager.class, "addAssetPath", String.class);
                    addAssetPathMethod.invoke(assets, ce.path);
                }else{
                    File assets = new File(ce.path);
                    // If the cached file's length or modification time differs from what was
                    // recorded, the file is deleted and the process ends with status -1.
                    if(assets.lastModified()!=ce.lastModified || assets.length()!=ce.length){
                        assets.delete();
                        System.exit(-1);
                        return;
                    }
                    AssetManager assetMgr = context.getAssets();
                    Method addAssetPathMethod = Helper.getHiddenMethod(AssetManager.class, "addAssetPath", String.class);
                    addAssetPathMethod.invoke(assetMgr, ce.path);
                }
            } catch (Exception e) {
            } finally {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Copies source into a new entry in 32 KB chunks until read returns 0 or less, at deflate
     * level 1, then closes the entry; source itself is left open.
     */
    public static void writeEntry(String name, InputStream source, ZipOutputStream zos) throws IOException {
        byte[] buff = new byte[32768];
        int len;
        zos.putNextEntry(new ZipEntry(name));
        zos.setLevel(1);
        while ((len = source.read(buff)) > 0) {
            zos.write(buff, 0, len);
        }
        zos.closeEntry();
    }

    /**
     * Binary manifest written as AndroidManifest.xml into each generated apk; its bytes are fixed
     * here rather than built at run time.
     */
    public final static byte[] manifestBytes = {3, 0, 8, 0, 16, 4, 0, 0, 1, 0, 28, 0, -116, 2, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 0, 0, 52, 0, 0, 0, 90, 0, 0, 0, -112, 0, 0, 0, -82, 0, 0, 0, -46, 0, 0, 0, -28, 0, 0, 0, 60, 1, 0, 0, 64, 1, 0, 0, 82, 1, 0, 0, -122, 1, 0, 0, -70, 1, 0, 0, -50, 1, 0, 0, -40, 1, 0, 0, -14, 1, 0, 0, 12, 2, 0, 0, 20, 2, 0, 0, 11, 0, 118, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 67, 0, 111, 0, 100, 0, 101, 0, 0, 0, 11, 0, 118, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 78, 0, 97, 0, 109, 0, 101, 0, 0, 0, 17, 0, 99, 0, 111, 0, 109, 0, 112, 0, 105, 0, 108, 0, 101, 0, 83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 0, 0, 25, 0, 99, 0, 111, 0, 109, 0, 112, 0, 105, 0, 108, 0, 101, 0, 83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 67, 0, 111, 0, 100, 0, 101, 0, 110, 0, 97, 0, 109, 0, 101, 0, 0, 0, 13, 0, 109, 0, 105, 0, 110, 0, 83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 0, 0, 16, 0, 116, 0, 97, 0, 114, 0, 103, 0, 101, 0, 116, 0, 83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 0, 0, 7, 0, 97, 0, 110, 0, 100, 0, 114, 0, 111, 0, 105, 0, 100, 0, 0, 0, 42, 0, 104, 0, 116, 0, 116, 0, 112, 0, 58, 0, 47, 0, 47, 0, 115, 0, 99, 0, 104, 0, 101, 0, 109, 0, 97, 0, 115, 0, 46, 0, 97, 0, 110, 0, 100, 0, 114, 0, 111, 0, 105, 0, 100, 0, 46, 0, 99, 0, 111, 0, 109, 0, 47, 0, 97, 0, 112, 0, 107, 0, 47, 0, 114, 0, 101, 0, 115, 0, 47, 0, 97, 0, 110, 0, 100, 0, 114, 0, 111, 0, 105, 0, 100, 0, 0, 0, 0, 0, 0, 0, 7, 0, 112, 0, 97, 0, 99, 0, 107, 0, 97, 0, 103, 0, 101, 0, 0, 0, 24, 0, 112, 0, 108, 0, 97, 0, 116, 0, 102, 0, 111, 0, 114, 0, 109, 0, 66, 0, 117, 0, 105, 0, 108, 0, 100, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 67, 0, 111, 0, 100, 0, 101, 0, 0, 0, 24, 0, 112, 0, 108, 0, 97, 0, 116, 0, 102, 0, 111, 0, 114, 0, 109, 0, 66, 0, 117, 0, 105, 0, 108, 0, 100, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 78, 0, 97, 0, 109, 0, 101, 0, 0, 0, 8, 0, 109, 0, 97, 0, 110, 0, 105, 0, 102, 0, 101, 0, 115, 0, 116, 0, 0, 0, 3, 0, 48, 0, 46, 0, 48, 0, 0, 0, 11, 0, 54, 0, 46, 0, 48, 0, 45, 0, 50, 0, 52, 0, 51, 0, 56, 0, 52, 0, 49, 0, 53, 0, 0, 0, 11, 0, 101, 0, 109, 0, 112, 0, 116, 0, 121, 0, 46, 0, 101, 0, 109, 0, 112, 0, 116, 0, 121, 0, 0, 0, 2, 0, 50, 0, 51, 0, 0, 0, 8, 0, 117, 0, 115, 0, 101, 0, 115, 0, 45, 0, 115, 0, 100, 0, 107, 0, 0, 0, -128, 1, 8, 0, 32, 0, 0, 0, 27, 2, 1, 1, 28, 2, 1, 1, 114, 5, 1, 1, 115, 5, 1, 1, 12, 2, 1, 1, 112, 2, 1, 1, 0, 1, 16, 0, 24, 0, 0, 0, 2, 0, 0, 0, -1, -1, -1, -1, 6, 0, 0, 0, 7, 0, 0, 0, 2, 1, 16, 0, -80, 0, 0, 0, 2, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 12, 0, 0, 0, 20, 0, 20, 0, 7, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 0, 0, 0, 0, 7, 0, 0, 0, 1, 0, 0, 0, 13, 0, 0, 0, 8, 0, 0, 3, 13, 0, 0, 0, 7, 0, 0, 0, 2, 0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 23, 0, 0, 0, 7, 0, 0, 0, 3, 0, 0, 0, 14, 0, 0, 0, 8, 0, 0, 3, 14, 0, 0, 0, -1, -1, -1, -1, 9, 0, 0, 0, 15, 0, 0, 0, 8, 0, 0, 3, 15, 0, 0, 0, -1, -1, -1, -1, 10, 0, 0, 0, 16, 0, 0, 0, 8, 0, 0, 16, 23, 0, 0, 0, -1, -1, -1, -1, 11, 0, 0, 0, 14, 0, 0, 0, 8, 0, 0, 3, 14, 0, 0, 0, 2, 1, 16, 0, 76, 0, 0, 0, 3, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 17, 0, 0, 0, 20, 0, 20, 0, 2, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 4, 0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 10, 0, 0, 0, 7, 0, 0, 0, 5, 0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 22, 0, 0, 0, 3, 1, 16, 0, 24, 0, 0, 0, 3, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 17, 0, 0, 0, 3, 1, 16, 0, 24, 0, 0, 0, 4, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 12, 0, 0, 0, 1, 1, 16, 0, 24, 0, 0, 0, 4, 0, 0, 0, -1, -1, -1, -1, 6, 0, 0, 0, 7, 0, 0, 0};
}
