/*
 * NeoForge copy of the client level hooks, with remap = false so target names are used as written.
 * setBlock invalidates cached banner groups only when it reports a change. setBlocksDirty
 * invalidates unconditionally.
 */
package dev.priteno.mixin;

import dev.priteno.render.BannerConnectionResolver;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Invalidates cached banner groups when blocks change in the client level. */
@Mixin(value = ClientLevel.class, remap = false)
abstract class ClientLevelMixin_neoforge {
    @Inject(remap = false, method = "setBlock", at = @At("TAIL"))
    private void priteNo$invalidateChangedGroups(
            BlockPos position,
            BlockState blockState,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only a true result from setBlock means the block changed; otherwise the cache is left
        // alone.
        if (cir.getReturnValue()) {
            BannerConnectionResolver.invalidate((ClientLevel) (Object) this, position);
        }
    }

    @Inject(remap = false, method = "setBlocksDirty", at = @At("TAIL"))
    private void priteNo$invalidateServerChangedGroups(
            BlockPos position,
            BlockState oldBlockState,
            BlockState newBlockState,
            CallbackInfo info
    ) {
        // With no return value to inspect, this path always invalidates, including calls where old
        // and new states are equal.
        BannerConnectionResolver.invalidate((ClientLevel) (Object) this, position);
    }
}
