/*
 * Tests the auto updater end to end by running it against a local HTTP server that serves a
 * descriptor and files from in-memory maps. Each test publishes content, lets setUp point the
 * base.home and descriptor.url system properties at a temporary home and that server, then runs
 * exec as main would with stdout captured. It then checks the files on disk, the .au.xml metadata,
 * the printed output and the exit status. The handler threads and the test share the published
 * maps and the request log. tearDown stops every server and clears the properties, which are
 * JVM-wide.
 */
package lanriza.au;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

public class AutoUpdaterTest
{
    /**
     * A fixed instant in milliseconds; T2 is 60000 ms, one minute, later, so republishing with T2
     * makes a file or the descriptor newer. Both are whole seconds, so they survive the
     * second-precision Last-Modified header exactly.
     */
    static final long T1 = 1700000000000L;
    static final long T2 = T1 + 60000L;

    @TempDir
    Path tmp;
    Path home;
    String codebase;
    /**
     * Keyed by request path; every path put here also needs an entry in modified, or the handler's
     * unboxing of a missing date throws. publish keeps the two maps paired.
     */
    Map<String, byte[]> bodies = new HashMap<>();
    Map<String, Long> modified = new HashMap<>();
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    List<HttpServer> servers = new ArrayList<>();

    @BeforeEach
    void setUp() throws IOException
    {
        home = tmp.resolve("home");
        // Port 0 lets the OS choose a free port, so the codebase is built from the port actually
        // bound.
        codebase = "http://127.0.0.1:" + serve().getAddress().getPort();
        System.setProperty("base.home", home.toString());
        System.setProperty("descriptor.url", codebase + "/desc.xml");
    }

    @AfterEach
    void tearDown()
    {
        for(HttpServer s : servers) {
            s.stop(0);
        }
        // The proxy properties are cleared as well, so proxy settings from one test cannot reach
        // the next.
        for(String p : new String[] {"base.home", "descriptor.url", "proxy.url", "proxySet", "proxyHost", "proxyPort"}) {
            System.clearProperty(p);
        }
    }

    // a static HTTP server: the published files with their Last-Modified, 404 for the rest
    HttpServer serve() throws IOException
    {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            String path = ex.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if(body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // HTTP date format in English and GMT, so the header does not depend on the JVM's
                // default locale or time zone.
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                ex.getResponseHeaders().set("Last-Modified", f.format(new Date(modified.get(path))));
                // The length is known in advance; the 404 branch passes -1 to send no body.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        s.start();
        servers.add(s);
        return s;
    }

    void publish(String path, String body, long lm)
    {
        bodies.put(path, body.getBytes(UTF_8));
        modified.put(path, lm);
    }

    void publishDescriptor(String filesets, long lm)
    {
        // The descriptor's codebase attribute names this server, so file URLs built from it come
        // back here; the filesets markup is inserted verbatim.
        publish("/desc.xml", "<updates codebase=\"" + codebase + "\">" + filesets + "</updates>", lm);
    }

    // runs the updater as main does and returns what it printed
    String run(int expected)
    {
        // stdout is swapped for a buffer and restored in finally, so a failed status assertion
        // does not leave it redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            assertEquals(expected, new AutoUpdater().exec(new String[0]));
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    static String read(Path p) throws IOException
    {
        return new String(Files.readAllBytes(p), UTF_8);
    }

    @Test
    void updateFetchesFilesAndRecordsThem() throws IOException
    {
        publishDescriptor("<fileset dir=\"lib\"><file name=\"a.jar\"/></fileset>"
                + "<fileset dir=\"conf\"><file name=\"app.conf\"/></fileset>", T1);
        publish("/lib/a.jar", "jar v1", T1);
        publish("/conf/app.conf", "conf v1", T1);

        run(0);

        assertEquals("jar v1", read(home.resolve("lib/a.jar")));
        assertEquals("conf v1", read(home.resolve("conf/app.conf")));
        String meta = read(home.resolve(".au.xml"));
        assertTrue(meta.contains("url=\"" + codebase + "/lib/a.jar\""), meta);
        assertTrue(meta.contains("location=\"lib/a.jar\""), meta);
        assertTrue(meta.contains("location=\"conf/app.conf\""), meta);
        assertTrue(meta.contains("LastModified=\"" + T1 + "\""), meta);
    }

    @Test
    void rerunFetchesOnlyWhatIsNewer() throws IOException
    {
        String filesets = "<fileset dir=\"lib\"><file name=\"a.jar\"/><file name=\"b.jar\"/></fileset>";
        publishDescriptor(filesets, T1);
        publish("/lib/a.jar", "a v1", T1);
        publish("/lib/b.jar", "b v1", T1);
        run(0);

        // same Last-Modified on the descriptor: nothing is fetched
        publish("/lib/a.jar", "a v2", T2);
        assertTrue(run(0).contains("no new updates."));
        assertEquals("a v1", read(home.resolve("lib/a.jar")));

        // newer descriptor: only the newer file is fetched
        publishDescriptor(filesets, T2);
        publish("/lib/b.jar", "b v2", T1);
        run(0);
        assertEquals("a v2", read(home.resolve("lib/a.jar")));
        assertEquals("b v1", read(home.resolve("lib/b.jar")));
        assertTrue(read(home.resolve(".au.xml")).contains("LastModified=\"" + T2 + "\""));
    }

    @Test
    void cleanDeletesUnlistedFilesOnlyWhereAsked() throws IOException
    {
        // The clean flags differ per fileset: lib with YES loses its unlisted file, and conf with
        // maybe keeps it. For the base dir, the assertions only require that the listed file and
        // .au.xml survive.
        publishDescriptor("<fileset dir=\"lib\" clean=\"YES\"><file name=\"a.jar\"/></fileset>"
                + "<fileset dir=\"conf\" clean=\"maybe\"><file name=\"app.conf\"/></fileset>"
                + "<fileset dir=\".\" clean=\"1\"><file name=\"run.sh\"/></fileset>", T1);
        publish("/lib/a.jar", "jar", T1);
        publish("/run.sh", "run", T1);
        publish("/conf/app.conf", "conf", T1);
        Files.createDirectories(home.resolve("lib"));
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("lib/old.jar"), "old".getBytes(UTF_8));
        Files.write(home.resolve("conf/old.conf"), "old".getBytes(UTF_8));

        run(0);

        assertFalse(Files.exists(home.resolve("lib/old.jar")));
        assertTrue(Files.exists(home.resolve("lib/a.jar")));
        assertTrue(Files.exists(home.resolve("conf/old.conf")));
        assertTrue(Files.exists(home.resolve("conf/app.conf")));
        // cleaning the base dir keeps what it lists and the metadata file
        assertTrue(Files.exists(home.resolve("run.sh")));
        assertTrue(Files.exists(home.resolve(".au.xml")));
    }

    @Test
    void filesetOutsideBaseDirIsSkipped() throws IOException
    {
        // ../outside resolves to a sibling of home; because clean is true, keep.txt surviving
        // shows that the fileset is skipped entirely rather than cleaned.
        publishDescriptor("<fileset dir=\"../outside\" clean=\"true\"><file name=\"x.txt\"/></fileset>", T1);
        publish("/outside/x.txt", "x", T1);
        Path outside = Files.createDirectories(tmp.resolve("outside"));
        Files.write(outside.resolve("keep.txt"), "keep".getBytes(UTF_8));

        String out = run(0);

        assertTrue(out.contains("skipped, outside base dir"), out);
        assertFalse(Files.exists(outside.resolve("x.txt")));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
    }

    @Test
    void requestsGoThroughTheProxy() throws IOException
    {
        HttpServer proxy = serve();
        // The .invalid host never resolves, so the download can only succeed through the proxy.
        // The proxy is another instance of this static server; it receives the absolute URL as the
        // request URI, while getPath still maps it to the published body.
        codebase = "http://updates.invalid";
        System.setProperty("proxy.url", "http://127.0.0.1:" + proxy.getAddress().getPort());
        System.setProperty("descriptor.url", codebase + "/desc.xml");
        // codebase is reassigned first, so the descriptor's codebase names the unresolvable host
        // too.
        publishDescriptor("<fileset dir=\"lib\"><file name=\"a.jar\"/></fileset>", T1);
        publish("/lib/a.jar", "jar", T1);

        run(0);

        assertTrue(requests.contains("http://updates.invalid/desc.xml"), requests.toString());
        assertEquals("jar", read(home.resolve("lib/a.jar")));
    }

    @Test
    void logsAndExitStatus() throws IOException
    {
        // Today's date in the default zone, matching both the printed line prefix and the compact
        // date in the log file name.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The server has no body for this path, so it answers 404 and the run must end with status
        // 1.
        System.setProperty("descriptor.url", codebase + "/missing.xml");

        assertTrue(run(1).startsWith(today + " "));

        File[] logs = home.resolve("logs").toFile().listFiles();
        // Exactly one log file is expected, because each test gets a fresh temporary directory.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("au_" + today.replace("-", "") + "_"), logs[0].getName());
        String log = read(logs[0].toPath());
        assertTrue(log.startsWith(today + " "), log);
        assertTrue(log.contains("Auto Updater Error End."), log);

        System.clearProperty("descriptor.url");
        assertTrue(run(0).contains("Error: No descriptor.url Specified For Auto Updater."));
        // Both properties are now missing, yet the message names base.home, so base.home is
        // checked before descriptor.url; both checks still return 0.
        System.clearProperty("base.home");
        assertTrue(run(0).contains("Error: No base.home Specified For Auto Updater."));
    }
}
