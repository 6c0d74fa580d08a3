/*
 * Client entry point for the Fabric loader; initialization only logs that the renderer is enabled,
 * using the shared logger named by MOD_ID.
 */
package dev.priteno;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PriteNoFabricClient implements ClientModInitializer {
    public static final String MOD_ID = "priteno";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        LOGGER.info("Connected Banners 1.21.1 Fabric renderer enabled");
    }
}
