/*
 * Static settings read across the app: the server-list URL, AdMob unit ids, the auto-connect flag,
 * a built-in fallback server list, and init_adds, which loads an interstitial into Cache_Adds. The
 * fields are mutable statics, so a value written anywhere is what every later reader sees.
 */
package com.aws.azavpn.Constant;

import com.aws.azavpn.Ad_Module.Cache_Adds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Constant {

    // Server-list API; a setting so a run or test can point it at a local server.
    public static String SERVER_URL = System.getProperty("azavpn.server_url", "http://127.0.0.1:8765/servers");

    /**
     * All start empty; init_adds reads admob_inter at the moment it is called, so a unit id meant
     * for it has to be assigned before that call.
     */
    public static String admob_app_id = "", admob_banner = "", admob_native = "", admob_inter = "";

    /**
     * Defaults to false; when true, Home_Screen starts a connection as soon as the OpenVPN service
     * binds, unless a tunnel is already up.
     */
    public static boolean isEnableAutoConnect;

    // Built-in server list in the API's shape, used when neither the API nor the cache has one.
    // certs: base64 of an OpenVPN client config (remote 127.0.0.1 1194, inline CA); ipsec_certs: that CA.
    public static final String BACKUP_JSON =
            "{\"servers\": ["
            + "{\"id\": 1, \"country_name\": \"GB\", \"country\": \"United Kingdom\", \"city\": \"London\","
            + " \"server_ip\": \"127.0.0.11\", \"category\": 0, \"openvpn_ports\": \"udp:1194,tcp:443\"},"
            + "{\"id\": 2, \"country_name\": \"FR\", \"country\": \"France\", \"city\": \"Paris\","
            + " \"server_ip\": \"127.0.0.12\", \"category\": 0, \"openvpn_ports\": \"udp:1194,tcp:443\"},"
            + "{\"id\": 3, \"country_name\": \"NL\", \"country\": \"Netherlands\", \"city\": \"Amsterdam\","
            + " \"server_ip\": \"127.0.0.13\", \"category\": 0, \"openvpn_ports\": \"udp:1194,tcp:443\"}"
            + "],"
            + "\"Admob\": [{\"App_Id\": \"\", \"admob_banner\": \"\", \"admob_inter\": \"\", \"admob_native\": \"\"}],"
            + "\"Settings\": {"
            + "\"certs\": \""
            + "Y2xpZW50CmRldiB0dW4KcHJvdG8gdWRwCnJlbW90ZSAxMjcuMC4wLjEgMTE5NApu"
            + "b2JpbmQKPGNhPgotLS0tLUJFR0lOIENFUlRJRklDQVRFLS0tLS0KTUlJQml6Q0NB"
            + "VEdnQXdJQkFnSVVCVlpCKzQ1dWpVZTI2Z3hvY2QrSmJrUDRzU1l3Q2dZSUtvWkl6"
            + "ajBFQXdJdwpHekVaTUJjR0ExVUVBd3dRVEc5dmNHSmhZMnNnVkdWemRDQkRRVEFl"
            + "RncweU5qRXlNVGd4TWpFNU1qQmFGdzB6Ck5qRXlNVFV4TWpFNU1qQmFNQnN4R1RB"
            + "WEJnTlZCQU1NRUV4dmIzQmlZV05ySUZSbGMzUWdRMEV3V1RBVEJnY3EKaGtqT1BR"
            + "SUJCZ2dxaGtqT1BRTUJCd05DQUFTR1AxL0xydEEyaEcyVzVlSXFHVjNCVFBOelE1"
            + "UTRLeFlCM2s1Ugo0MGRnU2JzYWllLzc2TFBiVERxUStpV3ViZDNDcVdsbXJBUG9r"
            + "YlFJOUZkVnVWVlFvMU13VVRBZEJnTlZIUTRFCkZnUVVnSlRNODZvV1ZlSHArbEli"
            + "cndrenAwZ2pSdll3SHdZRFZSMGpCQmd3Rm9BVWdKVE04Nm9XVmVIcCtsSWIKcndr"
            + "enAwZ2pSdll3RHdZRFZSMFRBUUgvQkFVd0F3RUIvekFLQmdncWhrak9QUVFEQWdO"
            + "SUFEQkZBaUFSazd5UQppSUZ4WmFpR25QMjJyK2cyVnNmTVFjSXZoandObS9Eb3lj"
            + "UlYvQUloQU5ZY3VLYTUxbzdVUTBBRlF3bk9OM0k3ClR4c29kUnIvdE9peTBpd0U1"
            + "RUZUCi0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0KPC9jYT4K"
            + "\","
            + "\"username\": \"backup-user\", \"password\": \"backup-pass\", \"ipsec_server\": \"127.0.0.1\","
            + "\"ipsec_certs\": \""
            + "-----BEGIN CERTIFICATE-----\\n"
            + "MIIBizCCATGgAwIBAgIUBVZB+45ujUe26gxocd+JbkP4sSYwCgYIKoZIzj0EAwIw\\n"
            + "GzEZMBcGA1UEAwwQTG9vcGJhY2sgVGVzdCBDQTAeFw0yNjEyMTgxMjE5MjBaFw0z\\n"
            + "NjEyMTUxMjE5MjBaMBsxGTAXBgNVBAMMEExvb3BiYWNrIFRlc3QgQ0EwWTATBgcq\\n"
            + "hkjOPQIBBggqhkjOPQMBBwNCAASGP1/LrtA2hG2W5eIqGV3BTPNzQ5Q4KxYB3k5R\\n"
            + "40dgSbsaie/76LPbTDqQ+iWubd3CqWlmrAPokbQI9FdVuVVQo1MwUTAdBgNVHQ4E\\n"
            + "FgQUgJTM86oWVeHp+lIbrwkzp0gjRvYwHwYDVR0jBBgwFoAUgJTM86oWVeHp+lIb\\n"
            + "rwkzp0gjRvYwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiARk7yQ\\n"
            + "iIFxZaiGnP22r+g2VsfMQcIvhjwNm/DoycRV/AIhANYcuKa51o7UQ0AFQwnON3I7\\n"
            + "TxsodRr/tOiy0iwE5EFT\\n"
            + "-----END CERTIFICATE-----\\n"
            + "\"}}";

    /**
     * Each call builds a new interstitial and stores it in Cache_Adds, replacing the previous one.
     * Loading runs asynchronously, so containsAd stays false until the request completes, and
     * screens that check it skip the ad until then.
     */
    public static void init_adds() {
        InterstitialAd interstitialAd = new InterstitialAd();
        interstitialAd.setAdUnitId(admob_inter);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // The ad is stored before it has loaded; Ad and Home_Screen.showInterstitial only call
        // show() after containsAd confirms isLoaded.
        Cache_Adds.getInstance().setAd(interstitialAd);
    }
}
