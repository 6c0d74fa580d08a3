/*
 * Fabric client entrypoint: on client start it only logs one info line, through a logger named
 * after the mod id constant.
 */
package dev.priteno;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint for Fabric. */
public final class PriteNoClient implements ClientModInitializer {
    public static final String MOD_ID = "priteno";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() { LOGGER.info("Connected Banners client renderer enabled"); }
}
