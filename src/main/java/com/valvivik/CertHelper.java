/*
 * Builds TLS socket factories and hostname verifiers for HttpsURLConnection. getSSLSocketFactory
 * opens server.crt from the app's assets and passes it to createSocketFactory. That method puts
 * each certificate into an in-memory KeyStore and builds trust managers from that store alone.
 * trustAllHosts replaces a connection's factory with one backed by trustAllManagers, whose server
 * check uses the platform default trust managers, and sets a verifier from newHostnameVerifier.
 * The shared trustedHosts array is the list of host names that verifier accepts.
 */
package com.valvivik;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertHelper {

    /**
     * Exact host names that newHostnameVerifier accepts. It starts empty, so at first a host
     * passes only through the default check when trustAll is true.
     */
    public static String[] trustedHosts = new String[]{};

    /**
     * Each stream becomes a keystore entry aliased by its position (0, 1, 2 ...) and is closed
     * after parsing. Any failure returns null instead of throwing.
     */
    public static SSLSocketFactory createSocketFactory(InputStream... inputStreams){

        SSLSocketFactory factory = null;
        SSLContext sslContext = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);

            int i = 0;
            for (InputStream caInput : inputStreams) {
                keyStore.setCertificateEntry(Integer.toString(i++), cf.generateCertificate(caInput));
                if(caInput!=null)try { caInput.close(); } catch (IOException e) { }
            }
            sslContext = SSLContext.getInstance("TLS");
            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            factory = sslContext.getSocketFactory();

        } catch (Exception e) {
        }

        return factory;
    }

    public static String[] getTrustedHosts(){
        return  trustedHosts;
    }

    /**
     * Returns null when server.crt cannot be opened; otherwise createSocketFactory closes the
     * stream.
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context){
        InputStream certStream = null;
        try {
            certStream = context.getAssets().open("server.crt");
        } catch (IOException e) {
            certStream = null;
        }
        if (certStream != null)
            return createSocketFactory(certStream);
        else
            return null;
    }

    public final static HostnameVerifier newHostnameVerifier(final boolean trustAll)
    {
        return new HostnameVerifier(){
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                if(trustAll && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession))
                    return true;
                if(TextUtils.isEmpty(hostname))
                    return false;
                return Arrays.asList(getTrustedHosts()).contains(hostname);
            }
        };
    }

    /**
     * Returns the connection's previous factory so the caller can restore it. If the TLS context
     * cannot be set up, the connection keeps its old factory and verifier.
     */
    public static SSLSocketFactory trustAllHosts(HttpsURLConnection connection)
    {
        SSLSocketFactory oldFactory = connection.getSSLSocketFactory();
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllManagers, new java.security.SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setHostnameVerifier(newHostnameVerifier(true));
        } catch (Exception e) {}
        return oldFactory;
    }

    public static final TrustManager[] trustAllManagers =new TrustManager[] {
            new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {}
                // Checks the chain against the first trust manager from the platform default
                // factory. Any other GeneralSecurityException from that lookup is wrapped as a
                // CertificateException.
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    try {
                        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init((KeyStore) null);
                        ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                    } catch (java.security.GeneralSecurityException e) {
                        throw e instanceof CertificateException ? (CertificateException) e : new CertificateException(e);
                    }
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[] {};
                }
            }
    };
}
