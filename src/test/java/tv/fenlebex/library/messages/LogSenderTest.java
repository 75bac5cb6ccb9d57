/*
 * Checks that a logged line lands in log.txt in the app's files directory and is then uploaded,
 * which leaves the file empty, once the log server address is set. Core.login supplies the
 * middleware, whose /logs path serves as the log server. After the test, the address is cleared
 * and the session is closed.
 */
package tv.fenlebex.library.messages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogSenderTest {

    private Core.Session session;

    @After
    public void stop() throws Exception {
        // The address is emptied before the session closes, so later tests do not keep an address
        // pointing at this session's middleware.
        ConfigurationManagerImpl.getInstance().put("local.LOG_SENDER_ADDRESS", "");
        session.close();
    }

    @Test
    public void logLinesAreCollectedAndUploadedToTheLogServer() throws Exception {
        session = Core.login();
        String middleware = session.middleware.base();
        ConfigurationManagerImpl.getInstance().put("local.LOG_SENDER_ADDRESS", middleware + "/logs");

        Logger.info("LogSenderTest", "a line for the log server");
        File log = new File(InitializationManager.getInstance().getFilesDir(), "log.txt");
        // The line is already in the file right after Logger.info returns, before any upload.
        assertTrue(log.length() > 0);

        // Core.waitFor returns once the file length drops to zero, the sign that the collected
        // lines were sent.
        Core.waitFor(() -> log.length() == 0);
    }
}
