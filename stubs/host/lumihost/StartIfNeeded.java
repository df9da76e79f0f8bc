// Part of the device stand-in (stubs/host): Robolectric's task manager drops what
// Activity.startActivityIfNeeded sends it, so nothing is started. This one starts the intent, as a
// device does when the activity is not already on top. Registered with @Config(shadows = ...) by
// the tests that need it (VideoTimelineCarouselActivityTest).
package lumihost;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;

import java.lang.reflect.Proxy;

@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class StartIfNeeded extends ShadowActivityTaskManager {
    private static boolean starting;

    @Implementation
    protected static IActivityTaskManager getService() {
        IActivityTaskManager service = ShadowActivityTaskManager.getService();
        return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                    // The application's own start comes back here: Robolectric records it
                    if (!method.getName().equals("startActivity") || starting) return method.invoke(service, args);
                    starting = true;
                    for (Object arg : args) {
                        if (arg instanceof Intent) RuntimeEnvironment.getApplication().startActivity(
                                new Intent((Intent) arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    starting = false;
                    return 0;
                });
    }
}
