/*
 * Invalidates cached banner groups around the position carried by each block-update packet, once
 * the client's own handler has finished with it.
 */
package dev.priteno.mixin;

import dev.priteno.render.BannerConnectionResolver_forge;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin_forge {
    @Inject(method = "handleBlockUpdate", at = @At("TAIL"))
    private void priteNo$invalidateFromServerBlockUpdate(final ClientboundBlockUpdatePacket packet, final CallbackInfo ci) {
        final ClientPacketListener listener = (ClientPacketListener) (Object) this;
        // At the tail the vanilla handling has already run, so a group rebuilt afterwards reads
        // whatever state that handling left.
        BannerConnectionResolver_forge.invalidate(listener.m_105147_(), packet.m_131749_());
    }
}
