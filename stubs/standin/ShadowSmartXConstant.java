/*
 * Stand-in for the native library behind config/SmartXConstant (libsmartxapi.so, not in the
 * repository): a Robolectric shadow whose getters read settings (system properties) that point the
 * app at this machine's stand-in server. It makes no licence or billing key: getLicense and
 * getPublicKey give none.
 */
package standin;

import com.syberen.smartcall.config.SmartXConstant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmartXConstant.class)
public class ShadowSmartXConstant {

    /** Root of the stand-in server; SmartXServer.start() sets it to the port it listens on. */
    public static final String SERVER = "smartx.server";

    static String server() {
        return System.getProperty(SERVER, "http://localhost:8080/");
    }

    private static String setting(String name, String page) {
        return System.getProperty("smartx." + name, server() + page);
    }

    @Implementation
    protected String getBaseUrl() {
        return setting("base_url", "api/");
    }

    @Implementation
    protected String getWebviewHost() {
        return System.getProperty("smartx.webview_host", android.net.Uri.parse(server()).getHost());
    }

    @Implementation
    protected String getPublicKey() {
        return "";
    }

    @Implementation
    protected String getWebviewFAQ() {
        return setting("faq", "web/faq");
    }

    @Implementation
    protected String getWebviewShop() {
        return setting("shop", "web/shop");
    }

    @Implementation
    protected String getWebviewAbout() {
        return setting("about", "web/about");
    }

    @Implementation
    protected String getWebviewContactUs() {
        return setting("contact_us", "web/contactus");
    }

    @Implementation
    protected String getWebviewMyAccount() {
        return setting("my_account", "web/myaccount");
    }

    @Implementation
    protected String getWebviewMyProfile() {
        return setting("my_profile", "web/myprofile");
    }

    @Implementation
    protected String getLicense() {
        return "";
    }

    @Implementation
    protected String getMime() {
        return System.getProperty("smartx.mime", "application");
    }

    @Implementation
    protected String getSubMimeImage() {
        return System.getProperty("smartx.submime.image", "x-smartx-image");
    }

    @Implementation
    protected String getSubMimeAudio() {
        return System.getProperty("smartx.submime.audio", "x-smartx-audio");
    }

    @Implementation
    protected String getSubMimeVideo() {
        return System.getProperty("smartx.submime.video", "x-smartx-video");
    }

    @Implementation
    protected String getSubMimeLocation() {
        return System.getProperty("smartx.submime.location", "x-smartx-location");
    }

    @Implementation
    protected String getSubMimeMessage() {
        return System.getProperty("smartx.submime.message", "x-smartx-message");
    }

    @Implementation
    protected String getSubMimeMessageStatus() {
        return System.getProperty("smartx.submime.status", "x-smartx-message-status");
    }
}
