/* Stand-in for Fabric Loader's ClientModInitializer (Fabric Loader is not served by any registry). */
package net.fabricmc.api;

/** A mod's client entrypoint, named under "client" in its fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
