package com.telvovia.testutil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

/**
 * On a device Retrofit hands its asynchronous answers (enqueue callbacks) to the main thread; it
 * takes that platform only on a VM named "Dalvik", so under Robolectric it answers on OkHttp's
 * threads. With this shadow (@Config(shadows = ShadowRetrofitPlatform.class)) it answers as on a device.
 */
@Implements(className = "retrofit2.Platform")
public class ShadowRetrofitPlatform {

    private static Object android;

    @Implementation
    protected static synchronized Object get() throws ReflectiveOperationException {
        if (android == null) {
            Constructor<?> constructor = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
            constructor.setAccessible(true);
            android = constructor.newInstance();
        }
        return android;
    }
}
