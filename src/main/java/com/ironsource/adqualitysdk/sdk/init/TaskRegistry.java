/*
 * Keeps named Request objects in a map and lets queued tasks act on them by name. register adds a
 * fresh Request under a name and replaces any earlier one with that name. Each nested task looks
 * its request up through getItem and then starts it, sets its response type or passes it a
 * message, and does nothing if the name is absent. ClearItemsTask empties the map and then sets it
 * to null, after which lookups return null and allIdle reports true.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class TaskRegistry {

    /**
     * Keyed by request name; ClearItemsTask sets it to null, and the readers below treat that as
     * no requests.
     */
    private Map<String, Request> items = new HashMap<>();

    static Map setItems( TaskRegistry registry, Map map ) {
        registry.items = map;
        return map;
    }

    public TaskRegistry() {
        new Handler( Looper.getMainLooper() );
    }

    /**
     * Registering a name that already exists swaps in a new Request and drops the old one's state.
     */
    final void register( String name ) {
        items.put( name, new Request( name ) );
    }

    /**
     * Returns true when the map is null or empty, and false at the first request that reports
     * busy; the loop walks a copied list rather than the live values view.
     */
    public synchronized boolean allIdle() {
        if( items == null ) return true;
        for( Request item : new ArrayList<>( items.values() ) ) {
            if( item.isBusy() ) return false;
        }
        return true;
    }

    /**
     * Null covers both an unknown name and a cleared registry, and it also matches a request whose
     * own result is null.
     */
    final String getValue( String name ) {
        Request item = items != null ? items.get( name ) : null;

        if( item != null ) {
            return item.getResult();
        }

        return null;
    }

    /**
     * Static accessor for the nested tasks; it returns null for unregistered names or after the
     * map is nulled.
     */
    static Request getItem( TaskRegistry registry, String name ) {
        Map<String, Request> map = registry.items;
        if( map != null ) {
            return map.get( name );
        }
        return null;
    }

    static Map getItems( TaskRegistry registry ) {
        return registry.items;
    }

    public interface Callback extends Listener {

    }

    /**
     * When run, starts the named request with the stored type; a missing name is ignored.
     */
    static final class StartRequestTask extends BaseTask {
        private TaskRegistry registry;
        private String name;
        private Request.RequestType type;

        StartRequestTask(TaskRegistry registry, String name, Request.RequestType type) {
            super();
            this.registry = registry;
            this.name = name;
            this.type = type;
        }

        @Override
        public final void run() {
            Request request = TaskRegistry.getItem(registry, name);
            if (request != null)
                request.start(type);
        }
    }

    static final class ResponseTypeTask extends BaseTask {
        private TaskRegistry registry;
        private String name;
        private Request.ResponseType responseType;

        ResponseTypeTask(TaskRegistry registry, String name, Request.ResponseType responseType) {
            super();
            this.registry = registry;
            this.name = name;
            this.responseType = responseType;
        }

        @Override
        public final void run() {
            Request request = TaskRegistry.getItem(registry, name);
            if (request != null)
                request.setResponseType(responseType);
        }
    }

    /**
     * When run, hands the stored message to the named request's handle method.
     */
    static final class HandleMessageTask extends BaseTask {
        private TaskRegistry registry;
        private String name;
        private Message message;
        private boolean flag;

        HandleMessageTask(TaskRegistry registry, String name, Message message, boolean flag) {
            super();
            this.registry = registry;
            this.name = name;
            this.message = message;
            this.flag = flag;
        }

        @Override
        public final void run() {
            Request request = TaskRegistry.getItem(registry, name);
            if (request != null)
                request.handle(message);
        }
    }

    static final class ClearItemsTask extends BaseTask {
        private TaskRegistry registry;

        ClearItemsTask(TaskRegistry registry) {
            super();
            this.registry = registry;
        }

        @Override
        public final void run() {
            TaskRegistry.getItems(registry).clear();
            TaskRegistry.setItems(registry, null);
        }
    }

}
