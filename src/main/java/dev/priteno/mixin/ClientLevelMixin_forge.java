/*
 * Drops cached banner groups around client-side block changes, so the next render rebuilds them
 * from the current block states.
 */
package dev.priteno.mixin;

import dev.priteno.render.BannerConnectionResolver_forge;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
abstract class ClientLevelMixin_forge {
    @Inject(method = "setBlock", at = @At("TAIL"))
    private void priteNo$invalidateChangedGroups(
        final BlockPos pos,
        final BlockState state,
        final int flags,
        final int recursionLeft,
        final CallbackInfoReturnable<Boolean> cir
    ) {
        // Invalidates only when setBlock returned true; a call that reports no change leaves the
        // cache as it is.
        if (cir.getReturnValue()) {
            BannerConnectionResolver_forge.invalidate((ClientLevel) (Object) this, pos);
        }
    }

    @Inject(method = "setBlocksDirty", at = @At("TAIL"))
    private void priteNo$invalidateServerChangedGroups(
        final BlockPos pos,
        final BlockState oldState,
        final BlockState newState,
        final CallbackInfo ci
    ) {
        // Invalidates every time, whatever the old and new states are.
        BannerConnectionResolver_forge.invalidate((ClientLevel) (Object) this, pos);
    }
}
