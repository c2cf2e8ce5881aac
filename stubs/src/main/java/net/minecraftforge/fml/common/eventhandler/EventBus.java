package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Forge's EventBus: register() keeps each @SubscribeEvent method of the object, and
 * post() calls those whose parameter type takes the event, in registration order.
 */
public class EventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(new Listener(target, method));
            }
        }
    }

    /** Whether an object of this type listens on the bus. */
    public boolean isRegistered(Class<?> type) {
        return listeners.stream().anyMatch(listener -> type.isInstance(listener.target));
    }

    /** Returns true when the event was canceled. */
    public boolean post(Event event) {
        // Every listener whose parameter type fits is called in registration order, even after the
        // event is canceled; Forge orders listeners by EventPriority and skips those without
        // receiveCanceled once an event is canceled.
        for (Listener listener : listeners) {
            if (listener.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.method.invoke(listener.target, event);
                } catch (InvocationTargetException error) {
                    throw new RuntimeException(error.getCause());
                } catch (IllegalAccessException error) {
                    throw new IllegalStateException(error);
                }
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    private record Listener(Object target, Method method) {
    }
}
