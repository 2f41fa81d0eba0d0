package com.welrator.video.std;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Helper for extracting embedded user credentials from urls like:
 * user:password@host:port/path
 */
public class UrlHelper {
    /**
     * Non-null once this class has installed the process-wide default Authenticator.
     */
    private static Authenticator authenticator = null;

    /**
     * No-args constructor is private
     */
    private UrlHelper() {
    }
    
    /**
     * Initializes static fields and installs the default {@link Authenticator}.
     * This method is safe to call multiple times.
     */
    public static synchronized void init() {
        // The synchronized null check installs the Authenticator at most once. It replaces any
        // default Authenticator set earlier elsewhere.
        if (authenticator == null) {
            authenticator = new AuthenticatorImpl();
            Authenticator.setDefault(authenticator);
        }
    }
    
    /**
     * Extracts embedded {@link PasswordAuthentication} from given url
     * @param url given {@link URL}
     * @return embedded {@link PasswordAuthentication} or null
     */
    private static PasswordAuthentication getEmbeddedCredentials(URL url) {
        PasswordAuthentication authentication = null;
        if (url != null) {
            String userInfo = url.getUserInfo();
            if (userInfo != null) {
                // Only the "user:pass" form gives credentials; user info without a colon gives
                // null. Splitting at the first colon lets the password contain colons, e.g.
                // "u:a:b" gives user "u" and password "a:b".
                int colon = userInfo.indexOf(":");
                if (colon != -1) {
                    String userName = userInfo.substring(0, colon);
                    String pass = userInfo.substring(colon+1);
                    authentication = new PasswordAuthentication(userName,pass.toCharArray());
                }
            }
        }
        return authentication;
    }
    
    /**
     * Helper class for extracting embedded user credentials from given url.
     */
    private static class AuthenticatorImpl extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Falls back to the superclass when the URL has no credentials. The base Authenticator
            // returns null there.
            PasswordAuthentication res = getEmbeddedCredentials(getRequestingURL());
            if (res == null) {
                res = super.getPasswordAuthentication();
            }
            return res;
        }
    }
}
