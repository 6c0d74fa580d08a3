package dev.priteno;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.launch.Launcher;

/** Plays a script through the stand-in loader, as the README starts it, and returns what it printed. */
final class TestSession {
    private TestSession() {
    }

    static String play(String script) throws Exception {
        Path file = Files.createTempFile("session", ".txt");
        Files.writeString(file, script);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Launcher.main(new String[] {file.toString()});
        } finally {
            System.setOut(out);
            Files.delete(file);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The numbers of the frame line printed for the banner at x y z: phase, then the pose's x, y and z. */
    static float[] banner(String printed, String position) {
        String line = printed.lines().filter(each -> each.startsWith("banner " + position + " ")).reduce((first, last) -> last).orElseThrow();
        String[] words = line.split(" ");
        return new float[] {Float.parseFloat(words[5]), Float.parseFloat(words[7]), Float.parseFloat(words[8]), Float.parseFloat(words[9])};
    }
}
