/*
 * Runs the launcher end to end against a local HTTP update server and a local game server, feeding
 * it a scripted list of bridge calls and printing each new page event. The update server also
 * hosts the Remote Config JSON that carries the master server list, so refreshServers finds the
 * local game server. If the launcher ends by starting the game activity, that activity is built
 * from the same intent, sent a chat message and a dialog, and the scripts its overlay receives are
 * printed. Calls are matched to LauncherBridge's public methods by reflection.
 */
package com.privavel.mobile.launcher;

import static com.privavel.mobile.launcher.TestSupport.bridge;
import static com.privavel.mobile.launcher.TestSupport.events;
import static com.privavel.mobile.launcher.TestSupport.launch;
import static com.privavel.mobile.launcher.TestSupport.scripts;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privavel.mobile.R;
import com.privavel.mobile.game.SAMP;
import com.privavel.mobile.launcher.TestSupport.GameData;
import com.privavel.mobile.launcher.servers.MasterListRepository;
import com.privavel.mobile.launcher.webui.LauncherBridge;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;
import standin.UpdateServer;

/**
 * The start example, not a test: runs the launcher, then the game screen, under Robolectric with
 * the stand-in update, Remote Config and game servers on 127.0.0.1, and prints what the pages get.
 * Run it with: mvn -B test -Dtest=StartExample [-Dcalls="name arg; name"] [-Dcalls.file=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Confirms the data download, loads the server list, sets a nickname and then connects with no
     * arguments, which invoke turns into the local game server's address.
     */
    private static final String DEFAULT_CALLS = "confirmGameDataUpdate true; refreshServers; setNickname Tester; connectToServer";

    @Test
    public void run() throws Exception {
        Path dir = Files.createTempDirectory("privavel-update");
        // writeManifest returns the folder that the update server serves.
        File data = new GameData(dir.toFile()).gameFiles().writeManifest();
        try (UpdateServer server = new UpdateServer(data);
             GameServer game = new GameServer("Privavel stand-in", 3, 100, false, "Freeroam", "Українська")) {
            // A master list with one entry pointing at the game server's port.
            String masterList = "{\"schema\":1,\"servers\":[{\"name\":\"Stand-in\",\"address\":\"127.0.0.1\",\"port\":" + game.getPort() + "}]}";
            Files.writeString(dir.resolve("rc.json"), new JSONObject().put(MasterListRepository.KEY, masterList).toString());
            // Remote Config is pointed at rc.json on the same update server, so no separate host
            // is needed.
            System.setProperty(FirebaseRemoteConfig.SERVER_URL_PROPERTY, server.getUrl() + "/rc.json");

            LauncherActivity launcher = launch(server.getUrl(), "GL_EXT_texture_compression_s3tc");
            // printed counts events already shown, so each settle prints only the newer ones.
            int printed = settle(launcher, 0);
            for (String call : calls()) {
                System.out.println("> Native." + call);
                invoke(bridge(launcher), call.split("\\s+"), game.getPort());
                printed = settle(launcher, printed);
            }

            Intent started = shadowOf(launcher).getNextStartedActivity();
            // Nothing more to show unless the next started activity is the game activity.
            if (started == null || !SAMP.class.getName().equals(started.getComponent().getClassName())) {
                System.out.println("the game was not started");
                return;
            }
            // The game activity is built from the launcher's own intent so it receives the same
            // extras.
            SAMP samp = Robolectric.buildActivity(SAMP.class, started).setup().get();
            WebView overlay = (WebView) ((FrameLayout) samp.findViewById(R.id.ui_layout)).getChildAt(0);
            System.out.println("game overlay: " + shadowOf(overlay).getLastLoadedUrl());
            samp.onChatMessage("Server".getBytes(StandardCharsets.UTF_8), "Ласкаво просимо!".getBytes(StandardCharsets.UTF_8), 0xFFFF00FF);
            samp.showDialog(1, 1, "Вхід".getBytes(StandardCharsets.UTF_8), "Введіть пароль".getBytes(StandardCharsets.UTF_8),
                    "OK".getBytes(StandardCharsets.UTF_8), "Вийти".getBytes(StandardCharsets.UTF_8));
            // Overlay scripts are posted, so the looper runs before they are printed.
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts(overlay)) System.out.println("overlay: " + script);
        }
    }

    /** The page's calls: -Dcalls.file (one a line), else -Dcalls (separated by ';'), else the default. */
    private static List<String> calls() throws Exception {
        String file = System.getProperty("calls.file");
        // A calls file wins over the property, which wins over the default.
        String text = file != null ? Files.readString(Path.of(file)) : System.getProperty("calls", DEFAULT_CALLS);
        List<String> calls = new ArrayList<>();
        // Splitting on ';' or newline lets both sources use the same parser; blank pieces are
        // dropped, so "setNickname A; ;refreshServers" gives two calls.
        for (String call : text.split("[;\n]")) if (!call.isBlank()) calls.add(call.trim());
        return calls;
    }

    /** Calls a LauncherBridge method by name; connectToServer without arguments means the stand-in game server. */
    private static void invoke(LauncherBridge bridge, String[] call, int gamePort) throws Exception {
        String[] args = call[0].equals("connectToServer") && call.length == 1
                ? new String[]{"127.0.0.1", String.valueOf(gamePort)} : Arrays.copyOfRange(call, 1, call.length);
        for (Method method : LauncherBridge.class.getMethods()) {
            // Methods match by name and argument count only, and the first match is invoked.
            if (!method.getName().equals(call[0]) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // int and boolean parameters are parsed from text: a non-number throws
                // NumberFormatException, and anything other than "true" in any case gives false;
                // all other types get the raw string.
                values[i] = type == int.class ? Integer.valueOf(args[i]) : type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
            }
            method.invoke(bridge, values);
            return;
        }
        // An unknown call is reported and skipped rather than failing the run.
        System.out.println("no such call: " + String.join(" ", call));
    }

    /** Runs the app until no new page event has come for 3 s (60 s at most), printing each new one. */
    private static int settle(LauncherActivity launcher, int printed) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60_000L;
        // The loop ends after 3 s without a new event, or 60 s after it began; each printed event
        // restarts the quiet period.
        while (System.currentTimeMillis() - quietSince < 3_000L && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> events = events(launcher);
            for (; printed < events.size(); printed++) {
                System.out.println("page event: " + events.get(printed));
                quietSince = System.currentTimeMillis();
            }
            // Real time has to pass so that work finishing outside the looper can post its events.
            Thread.sleep(50);
        }
        return printed;
    }
}
