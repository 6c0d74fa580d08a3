/*
 * Forge entry point for the mod id priteno; constructing it does nothing except log one message
 * announcing the banner renderer.
 */
package dev.priteno.forge;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("priteno")
public final class PriteNoForge {
    private static final Logger LOGGER = LoggerFactory.getLogger("priteno");

    public PriteNoForge() {
        LOGGER.info("Connected Banners 1.20.1 Forge renderer enabled");
    }
}
