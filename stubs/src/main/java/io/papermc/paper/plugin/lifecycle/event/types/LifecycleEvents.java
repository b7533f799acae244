// Stand-in of the Paper API for the ServerBounties build and runner; not the real library.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {

    public static final LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>, Void> COMMANDS =
            () -> "commands";

    private LifecycleEvents() {
    }
}
