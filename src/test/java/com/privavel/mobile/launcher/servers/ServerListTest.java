package com.privavel.mobile.launcher.servers;

import static com.privavel.mobile.launcher.TestSupport.await;
import static com.privavel.mobile.launcher.TestSupport.bridge;
import static com.privavel.mobile.launcher.TestSupport.events;
import static com.privavel.mobile.launcher.TestSupport.start;
import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privavel.mobile.launcher.LauncherActivity;
import com.privavel.mobile.launcher.util.SAMPServerInfo;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<AutoCloseable> servers = new ArrayList<>();

    @After
    public void stopServers() throws Exception {
        for (AutoCloseable server : servers) server.close();
        System.clearProperty(FirebaseRemoteConfig.SERVER_URL_PROPERTY);
    }

    /** Points Remote Config at a server whose server_master_list is value. */
    private void serveMasterList(String value) throws Exception {
        File dir = folder.newFolder();
        Files.writeString(new File(dir, "rc.json").toPath(), new JSONObject().put(MasterListRepository.KEY, value).toString());
        UpdateServer server = new UpdateServer(dir);
        servers.add(server);
        System.setProperty(FirebaseRemoteConfig.SERVER_URL_PROPERTY, server.getUrl() + "/rc.json");
    }

    private List<SAMPServerInfo> refreshed(String value) throws Exception {
        serveMasterList(value);
        MasterListRepository.init(RuntimeEnvironment.getApplication());
        AtomicReference<List<SAMPServerInfo>> result = new AtomicReference<>();
        MasterListRepository.refresh((list, source) -> result.set(list));
        await("master list", () -> result.get() != null);
        return result.get();
    }

    private static String entry(String name, int port) {
        return "{\"name\":\"" + name + "\",\"address\":\"127.0.0.1\",\"port\":" + port + "}";
    }

    /** The last server list the page received, once each of its servers has been queried. */
    private static JSONArray queriedServerList(LauncherActivity activity) {
        try {
            return lastServerListIfQueried(activity);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray lastServerListIfQueried(LauncherActivity activity) throws JSONException {
        List<String> events = events(activity);
        for (int i = events.size() - 1; i >= 0; i--) {
            if (!events.get(i).startsWith("servers:list ")) continue;
            JSONArray list = new JSONArray(events.get(i).substring(13));
            for (int j = 0; j < list.length(); j++) if (!list.getJSONObject(j).getBoolean("queried")) return null;
            return list;
        }
        return null;
    }

    @Test
    public void refreshServersQueriesEachListedServer() throws Exception {
        GameServer game = new GameServer("Тестовий сервер", 12, 50, true, "Freeroam", "Українська");
        servers.add(game);
        int closedPort;
        try (DatagramSocket socket = new DatagramSocket()) {
            closedPort = socket.getLocalPort();
        }
        serveMasterList("{\"schema\":1,\"servers\":[" + entry("Stand-in", game.getPort()) + "," + entry("Closed", closedPort) + "]}");
        LauncherActivity activity = start(null);
        bridge(activity).refreshServers();
        await("both servers queried", () -> {
            JSONArray list = queriedServerList(activity);
            return list != null && list.length() == 2 && list.optJSONObject(0).optInt("port") == game.getPort();
        });

        JSONArray list = queriedServerList(activity);
        JSONObject online = list.getJSONObject(0);
        assertEquals("ONLINE", online.getString("status"));
        assertEquals("Тестовий сервер", online.getString("serverName"));
        assertEquals(12, online.getInt("currentPlayerCount"));
        assertEquals(50, online.getInt("maxPlayerCount"));
        assertEquals(1, online.getInt("hasPassword"));
        assertEquals("Українська", online.getString("language"));
        JSONObject offline = list.getJSONObject(1);
        assertEquals("OFFLINE", offline.getString("status"));
        assertEquals(closedPort, offline.getInt("port"));
    }

    @Test
    public void anUnusableValueGivesTheBuiltInList() throws Exception {
        String[] values = {"not json", "{\"schema\":2,\"servers\":[" + entry("Next", 7001) + "]}",
                "{\"schema\":1,\"servers\":[]}"};
        for (String value : values) {
            List<SAMPServerInfo> list = refreshed(value);
            assertEquals(value, 1, list.size());
            assertEquals("DEMO SERVER", list.get(0).getServerName());
            assertEquals("s1.game.example", list.get(0).getAddress());
            assertEquals(7771, list.get(0).getPort());
        }
    }

    @Test
    public void parseSkipsHiddenAndBadEntriesAndNamesNamelessOnes() throws Exception {
        String longName = "N".repeat(70);
        List<SAMPServerInfo> list = refreshed("{\"schema\":1,\"servers\":["
                + "{\"name\":\"Hidden\",\"address\":\"127.0.0.1\",\"port\":7001,\"hidden\":true},"
                + entry("Zero", 0) + "," + entry("TooBig", 65536) + ","
                + "{\"name\":\"NoAddress\",\"address\":\"  \",\"port\":7002},"
                + "\"not an object\","
                + entry(" \\u0007 ", 7003) + "," + entry(longName, 7004) + "]}");
        assertEquals(2, list.size());
        assertEquals("127.0.0.1:7003", list.get(0).getServerName());
        assertEquals(longName.substring(0, 64), list.get(1).getServerName());
        assertEquals("Українська", list.get(1).getLanguage());
    }
}
