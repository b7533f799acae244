// Stand-in of the Paper API for the ServerBounties build and runner; not the real library.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
