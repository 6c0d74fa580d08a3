/*
 * With remap = false, after each single block update packet is handled, invalidates cached banner
 * groups at the packet's position in the listener's level.
 */
package dev.priteno.mixin;

import dev.priteno.render.BannerConnectionResolver;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Invalidates cached banner groups after a block update packet from the server. */
@Mixin(value = ClientPacketListener.class, remap = false)
abstract class ClientPacketListenerMixin_neoforge {
    @Inject(remap = false, method = "handleBlockUpdate", at = @At("TAIL"))
    private void priteNo$invalidateFromServerBlockUpdate(
            ClientboundBlockUpdatePacket packet,
            CallbackInfo info
    ) {
        // Casting through Object gives access to the real ClientPacketListener instance and its
        // level.
        ClientPacketListener listener = (ClientPacketListener) (Object) this;
        BannerConnectionResolver.invalidate(listener.getLevel(), packet.getPos());
    }
}
