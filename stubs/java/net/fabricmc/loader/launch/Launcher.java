/*
 * Stand-in for Fabric Loader's launch (Fabric Loader is not served by any registry): reads every
 * fabric.mod.json on the class path, hands their mixin configs to Mixin, loads the game's and the
 * mods' classes through Mixin's transformer, calls the client entrypoints and starts the game.
 */
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    /** The game's own start, run inside the game class loader. */
    private static final String GAME_MAIN = "net.minecraft.client.main.Main";
    /** Classes the game and the mods share with the launcher instead of getting their own copies. */
    private static final List<String> SHARED_PACKAGES = List.of(
        "java.", "javax.", "jdk.", "sun.", "com.sun.",
        "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "net.fabricmc.");

    private static GameClassLoader gameClassLoader;

    private Launcher() {
    }

    /** Starts the game; the first argument, if any, names the script it plays. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = start();
        Method gameMain = Class.forName(GAME_MAIN, true, loader).getMethod("main", String[].class);
        try {
            gameMain.invoke(null, (Object) args);
        } catch (InvocationTargetException failure) {
            System.err.println(failure.getCause().getMessage());
            System.exit(1);
        }
    }

    /** Applies the mods and calls their client entrypoints, once per JVM; returns the game class loader. */
    public static synchronized ClassLoader start() throws Exception {
        if (gameClassLoader != null) {
            return gameClassLoader;
        }
        List<JsonObject> mods = readMods();
        MixinBootstrap.init();
        for (JsonObject mod : mods) {
            for (String config : strings(mod, "mixins")) {
                Mixins.addConfiguration(config);
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        gameClassLoader = new GameClassLoader(Launcher.class.getClassLoader(), LauncherMixinService.transformer());
        Thread.currentThread().setContextClassLoader(gameClassLoader);
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            for (String entrypoint : entrypoints == null ? List.<String>of() : strings(entrypoints, "client")) {
                Class<?> type = Class.forName(entrypoint, true, gameClassLoader);
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        return gameClassLoader;
    }

    static ClassLoader gameClassLoader() {
        return gameClassLoader;
    }

    private static List<JsonObject> readMods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        return mods;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        JsonArray array = object.getAsJsonArray(key);
        if (array != null) {
            for (JsonElement element : array) {
                values.add(element.getAsString());
            }
        }
        return values;
    }

    /** Reads a class file from the class path, or returns null when there is none. */
    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** Defines the game's and the mods' classes itself, first passing their bytes through Mixin. */
    private static final class GameClassLoader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final IMixinTransformer transformer;

        GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
            super("game", parent);
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (SHARED_PACKAGES.stream().anyMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes;
                    try {
                        bytes = classBytes(name);
                    } catch (IOException failure) {
                        throw new ClassNotFoundException(name, failure);
                    }
                    if (bytes == null) {
                        return super.loadClass(name, resolve);
                    }
                    bytes = transformer.transformClassBytes(name, name, bytes);
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }
    }
}
