// Stand-in of the Paper API for the ServerBounties build and runner; not the real library.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
    LifecycleEventManager<? extends LifecycleEventOwner> getLifecycleManager();
}
