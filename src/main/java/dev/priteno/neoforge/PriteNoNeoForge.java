package dev.priteno.neoforge;

import net.neoforged.fml.common.Mod;

/**
 * Entry point NeoForge loads for the "priteno" mod id.
 */
@Mod("priteno")
public final class PriteNoNeoForge {
}
