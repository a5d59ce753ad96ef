// Stand-in for IntelliJ IDEA: application services, one instance per class, made on first use.
package com.intellij.openapi.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.computeIfAbsent(serviceClass, type -> {
            try {
                // Any class with a no-argument constructor is made here; IntelliJ gives null for a
                // class that is not registered as a service.
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the service " + type.getName(), e);
            }
        }));
    }
}
