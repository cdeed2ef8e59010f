/*
 * Holds the process-wide HTTP proxy that reaches a target URL, together with any credentials
 * stored for it. initWithTargetUrl must run first to set the URL and salt. resetProxyInfo then
 * asks the default ProxySelector for the first HTTP proxy and loads the username and password
 * saved for that host and port. Credentials are kept in PreferenceSetting under keys built from
 * host:port. A non-empty password is stored as the hex of AES-encrypted bytes, with the key and IV
 * both derived from the salt.
 */
package com.belrazo.meetsdk.util;

import android.text.TextUtils;

import com.belrazo.mxtp.NetworkProxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class MXProxyInfoUtil {

    private String targetUrl;
    private NetworkProxy proxy;
    private String salt;
    /**
     * Created lazily in getInstance, with no locking.
     */
    private static MXProxyInfoUtil instance;

    /**
     * The key depends on salt, so a password saved under one salt will not decrypt back to the
     * same text under another.
     */
    private String getEncryptKey() {
        return "@Vendor"+salt+"16";
    }

    private MXProxyInfoUtil(){}

    public static MXProxyInfoUtil getInstance(){
        if(instance==null){
            instance=new MXProxyInfoUtil();
        }
        return instance;
    }

    /**
     * get a instance of proxy object
     * @return the detected proxy, or null if none
     */
    public NetworkProxy getProxy() {
        // Null until resetProxyInfo finds an HTTP proxy, and null again after a reset that finds
        // none.
        return proxy;
    }

    private String getEncryptIv() {
        // Built from the salt and then reversed, so the IV changes with the salt just as the key
        // does.
        String aesIv = new StringBuffer()
                .append("@").append("a").append("_")
                .append(salt).append("_")
                .append("2013").append("@")
                .reverse()
                .toString();
        return aesIv;
    }

    /**
     * set newly user name and pass
     * @param userName new user name
     * @param pass new pass
     */
    public void setUserNamePass(String userName, String pass){
        // Ignored until a proxy has been detected, because the storage keys come from its host and
        // port.
        if(userName == null || pass == null || proxy == null)
            return;

        saveCredentials(userName, pass);
    }

    private void saveCredentials(String userName, String pass) {
        if(userName == null || pass == null || proxy == null)
            return;
        // For example, host h with port 8080 gives the keys "h:8080_user:" and "h:8080_pass:".
        String key = proxy.proxy+":"+proxy.port;
        String keyU = key+"_user:";
        String keyP = key+"_pass:";
        String vU = userName ;
        PreferenceSetting.getInstance().write(keyU, vU);
        // The in-memory proxy keeps the plain password; only the stored copy is encrypted.
        proxy.name = userName;
        proxy.pass = pass;
        proxy.authorization = true;
        try {
            // An empty password is stored unencrypted, and loadCredentials likewise skips
            // decryption for an empty stored value.
            if(pass.isEmpty()){
                PreferenceSetting.getInstance().write(keyP, pass);
            }else{
                AESEncodeDecode aesEncodeDecode =new AESEncodeDecode(getEncryptKey(), getEncryptIv());
                byte[] encrypt = aesEncodeDecode.encrypt(proxy.pass);
                String vP = AESEncodeDecode.bytesToHex(encrypt);
                PreferenceSetting.getInstance().write(keyP, vP);
            }
        } catch (Exception e) {
            // If this fails, the username has already been written and the proxy fields already
            // set; only the password entry may be missing.
            e.printStackTrace();
        }
    }


    /**
     * detect the first HTTP network proxy for target server
     */
    private void detectProxy(){

        // A malformed targetUrl throws URISyntaxException, which is swallowed and leaves proxy
        // unchanged.
        try {
            if(TextUtils.isEmpty(targetUrl))
                return;
            ProxySelector ps = ProxySelector.getDefault();
            URI uri = new URI(targetUrl);
            List<Proxy> proxyList = ps.select(uri);
            for (int i = 0; proxyList!= null && i < proxyList.size(); i++) {

                Proxy proxy_t = proxyList.get(i);
                // Only HTTP proxies with a socket address are taken, and the loop stops at the
                // first match.
                if(proxy_t.type() == Proxy.Type.HTTP && proxy_t.address() instanceof InetSocketAddress){
                    //http proxy info
                    proxy = new NetworkProxy();
                    InetSocketAddress addr =  (InetSocketAddress) proxy_t.address();
                    proxy.proxy = addr.getHostName();
                    proxy.port = addr.getPort();
                    // Authorization starts off, and loadCredentials turns it on when stored
                    // credentials are found.
                    proxy.authorization = false;
                    proxy.httpEnabled = true;
                    proxy.httpsEnabled = false;
                    proxy.socket5Enabled = false;
                    break;
                }
            }
        } catch (URISyntaxException e) {
        }

    }

    private void loadCredentials() {
        if(proxy == null)return;
        String key = proxy.proxy+":"+proxy.port;
        String keyU = key+"_user:";
        String v = PreferenceSetting.getInstance().read(keyU, null);
        String keyP = key+"_pass:";
        String vP = PreferenceSetting.getInstance().read(keyP, null);
        if(keyU!=null && vP!=null){
            proxy.name = v;
            proxy.authorization = true;
            // An empty stored password needs no decryption and is used as is.
            if(vP.isEmpty()){
                proxy.pass = vP;
                return;
            }
            try{
                AESEncodeDecode aesEncodeDecode =new AESEncodeDecode(getEncryptKey(), getEncryptIv());
                byte[] decrypt = aesEncodeDecode.decrypt(vP);
                // trim removes leading and trailing whitespace and control characters from the
                // decrypted text.
                proxy.pass = new String(decrypt).trim();
            }catch(Exception ex){
                // When decryption fails, the in-memory credentials are cleared and authorization
                // is turned off, but the stored entries stay in preferences.
                ex.printStackTrace();
                proxy.name = null;
                proxy.pass = null;
                proxy.authorization = false;
            }
        }
    }

    /**
     * Removes both stored entries for the current host:port and clears the in-memory credentials.
     * Does nothing when no proxy is set.
     */
    public void clearPreference(){
        if(proxy == null)return;
        String key = proxy.proxy+":"+proxy.port;
        String keyU = key+"_user:";
        String keyP = key+"_pass:";
        PreferenceSetting.getInstance().delete(keyU);
        PreferenceSetting.getInstance().delete(keyP);
        proxy.name = null;
        proxy.pass = null;
        proxy.authorization = false;
    }


    /**
     * Only stores the values; the proxy is not re-detected until resetProxyInfo is called.
     */
    public void initWithTargetUrl(String _targetUrl, String _salt){
        targetUrl = _targetUrl;
        salt = _salt;
    }

    public void resetProxyInfo(){
        // Clearing first means an empty or failed detection leaves no proxy from an earlier run.
        // Credentials load only after detection has set the host and port.
        proxy = null;
        detectProxy();
        loadCredentials();
    }
}
