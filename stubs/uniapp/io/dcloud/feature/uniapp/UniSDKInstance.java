// Stand-in for the uni-app runtime, which is not served: the page instance a module belongs to.
// It holds the host's Context and keeps each global event, in order, for the host side to read.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {

    public record GlobalEvent(String name, Map<String, Object> data) {
    }

    private final Context context;
    private final List<GlobalEvent> globalEvents = new ArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> data) {
        // Only records the event; the real runtime delivers it to the page's JS listeners.
        globalEvents.add(new GlobalEvent(eventName, data));
    }

    public List<GlobalEvent> getGlobalEvents() {
        return globalEvents;
    }
}
