// The app's start under Robolectric (stubs/host): `mvn -q -B test -Dtest=StartApp` starts the API
// replacement server, launches the app from the launcher as Android would, follows the activities
// it starts, prints the screen reached and writes its screenshot to target/screen.png.
package lumihost;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppHost.startServer();
        try {
            List<Activity> started = AppHost.launch(AppHost.launcherIntent());
            Activity screen = started.get(started.size() - 1);
            System.out.println("api server: " + server.baseUrl());
            for (Activity activity : started) System.out.println("started: " + activity.getClass().getName());
            System.out.print(AppHost.describe(screen));
            System.out.println("screenshot: " + AppHost.screenshot(screen, new File("target/screen.png")));
        } finally {
            server.stop();
        }
    }
}
