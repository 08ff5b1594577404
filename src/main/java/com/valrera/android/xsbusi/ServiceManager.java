package com.valrera.android.xsbusi;

import com.valrera.android.xsbusi.service.BaseService;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance per service class, made on the first getService. A new BaseService checks
 * its config at once; its own field initialisers have run by then.
 */
public class ServiceManager {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            services.put(clazz, service);
            if (service instanceof BaseService) {
                ((BaseService<?>) service).checkConfigUpdate();
            }
        }
        return clazz.cast(service);
    }
}
