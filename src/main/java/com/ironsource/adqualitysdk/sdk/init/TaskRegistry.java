package com.ironsource.adqualitysdk.sdk.init;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class TaskRegistry {

    private Map<String, Request> items = new HashMap<>();

    static Map setItems( TaskRegistry registry, Map map ) {
        registry.items = map;
        return map;
    }

    public TaskRegistry() {
        new Handler( Looper.getMainLooper() );
    }

    final void register( String name ) {
        items.put( name, new Request( name ) );
    }

    public synchronized boolean allIdle() {
        if( items == null ) return true;
        for( Request item : new ArrayList<>( items.values() ) ) {
            if( item.isBusy() ) return false;
        }
        return true;
    }

    final String getValue( String name ) {
        Request item = items != null ? items.get( name ) : null;

        if( item != null ) {
            return item.getResult();
        }

        return null;
    }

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

}
