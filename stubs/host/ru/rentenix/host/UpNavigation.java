/*
 * Stands in for the device's activity manager on Up navigation (Activity.navigateUpTo, which
 * NavUtils calls): Robolectric's activity client answers false and does nothing, so the call is
 * handed to the Device running the app, which clears its back stack down to the target screen.
 * Every other call goes on to Robolectric's client.
 */
package ru.rentenix.host;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class UpNavigation implements InvocationHandler {

    private static Device device;
    private final Object client;

    private UpNavigation(Object client) {
        this.client = client;
    }

    /** Sends the app's Up navigation to this device from now on. */
    static void install(Device d) {
        device = d;
        try {
            Method get = ActivityClient.class.getDeclaredMethod("getActivityClientController");
            get.setAccessible(true);
            Object client = get.invoke(null);
            if (Proxy.isProxyClass(client.getClass()) && Proxy.getInvocationHandler(client) instanceof UpNavigation) {
                return;
            }
            ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                    IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                    new UpNavigation(client)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("navigateUpTo")) {
            return device.navigateUpTo((IBinder) args[0], (Intent) args[1]);
        }
        try {
            return method.invoke(client, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
