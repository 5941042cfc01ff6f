// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler annotation;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.annotation = annotation;
        }
    }

    /** Records each public method of the listener that is marked @EventHandler and takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    /** The listeners that registered a handler, once each. */
    public List<Listener> getListeners(Plugin plugin) {
        List<Listener> listeners = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.plugin == plugin && !listeners.contains(handler.listener)) {
                listeners.add(handler.listener);
            }
        }
        return listeners;
    }

    /** Hands the event to every handler that takes it, lowest priority first; a failing handler is logged. */
    public void callEvent(Event event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (Handler handler : ordered) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Enables the plug-in; what onEnable throws is logged and the plug-in is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (Throwable thrown) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", thrown);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in and drops its listeners and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            JavaPluginLoader.setEnabled(plugin, false);
        }
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }
}
