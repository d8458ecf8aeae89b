/*
 * Tests that the application's start sets up the shared SDK, including the app version and a
 * certificate file. It then runs onCreate again with a district and a login set, and checks that
 * both reach the SDK's config.
 */
package net.dorrilin.rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blackboard.mobile.shared.config.SharedConfig;
import com.blackboard.mobile.shared.consts.SharedConst.MobileConfigField;
import com.blackboard.mobile.shared.service.CESharedLifeCycleService;

import java.io.File;
import java.nio.file.Files;

import net.dorrilin.common.PLUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MCAApplicationTest {
    @Test
    public void startConfiguresTheSdkWithTheDistrictsHostAndToken() throws Exception {
        // Robolectric creates the application class from the manifest, so its onCreate has already
        // run before the test starts.
        MCAApplication app = (MCAApplication) RuntimeEnvironment.getApplication();
        assertTrue(CESharedLifeCycleService.isInitialized());
        assertEquals("com.NY19000966.schoolwires.mobile-2000003", SharedConfig.getConfig(MobileConfigField.APP_VERSION));
        File cert = new File((String) SharedConfig.getConfig(MobileConfigField.CERT_STORAGE_PATH));
        // The config's path must point to a readable file that holds a PEM certificate.
        assertTrue(new String(Files.readAllBytes(cert.toPath())).contains("BEGIN CERTIFICATE"));

        // The next start, with a district chosen and a login, hands both to the SDK.
        PLUtil.setVirtualHost("district.example");
        PLUtil.setAuthToken("token-1");
        // Calling onCreate again stands in for the next start of the app, this time with the
        // values set above.
        app.onCreate();
        // The host is stored as an https URL built from the virtual host.
        assertEquals("https://district.example", SharedConfig.getConfig(MobileConfigField.HOST_NAME));
        assertEquals("token-1", SharedConfig.getConfig(MobileConfigField.LOGIN_TOKEN));
    }
}
