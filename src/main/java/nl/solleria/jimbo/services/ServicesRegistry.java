/*
 * Keeps one service instance per name and creates, initializes and registers a service the first
 * time it is asked for. A service that asks for another one during its own initialize gets that
 * one fully initialized.
 */
package nl.solleria.jimbo.services;

import android.app.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ServicesRegistry {

    private Map<String, Service> serviceMap = new HashMap<>(10);
    private Application application;

    public ServicesRegistry(Application application) {
        this.application = application;
    }

    protected void registerService(Service service) {
        String name = service.getName();
        serviceMap.put(name, service);
    }

    /**
     * This method assumes that the constructor requires no arguments
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T getOrCreateService(String name, Class<T> serviceClass) {
        // Services are stored under their own getName(), so a later call finds the cached one only
        // when the name passed equals that value.
        if (serviceMap.containsKey(name)) {
            return (T) serviceMap.get(name);
        }
        // Takes the first public constructor and calls it with no arguments, so the class must
        // have a public no-argument constructor; initialize runs before the service is registered.
        Constructor constructor = serviceClass.getConstructors()[0];
        try {
            T service = (T) constructor.newInstance();
            service.initialize(this.application);
            registerService(service);
            return service;
        } catch (InvocationTargetException e) {
            throw new RuntimeException();
        } catch (IllegalAccessException e) {
            throw new RuntimeException();
        } catch (InstantiationException e) {
            throw new RuntimeException();
        }
    }
}
