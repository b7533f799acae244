// Stand-in of the Paper API for the ServerBounties build and runner; not the real library.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface RegistrarEvent<R> extends LifecycleEvent {
    R registrar();
}
