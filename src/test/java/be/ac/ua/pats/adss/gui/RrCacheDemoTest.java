/*
 * Starts MiniSOAPMonitor as a separate process in its "rrcache" mode next to a StandIn service
 * group on port 8181, then checks through the group's output that the demo registered both of its
 * services and that the list for service B shows service A as a member on that port. The child
 * runs in its own directory with a config.xml that moves its listener to a free port.
 */
package be.ac.ua.pats.adss.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import be.ac.ua.pats.adss.MonitorFixture;
import be.ac.ua.pats.adss.StandIn;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class RrCacheDemoTest {

    @Test
    void job17_theRrCacheDemoStartsTheListenerAndRegistersTwoServicesOnPort8181() throws Exception {
        // the demo's service group is on port 8181, always
        try (ServerSocket probe = new ServerSocket(8181)) {
            probe.close();
        } catch (IOException busy) {
            Assumptions.abort("port 8181 is in use");
        }
        File dir = new File("rrcache-demo").getAbsoluteFile();
        dir.mkdirs();
        // The only setting written is the SOAP monitor port, set to a free one so the child's
        // listener does not need a fixed port.
        Files.writeString(new File(dir, "config.xml").toPath(), "<adss:configuration xmlns:adss='http://pats.ua.ac.be/adss/'>"
            + "<adss:soap-monitor><adss:port>" + MonitorFixture.freePort() + "</adss:port></adss:soap-monitor></adss:configuration>");
        try (StandIn group = StandIn.server(8181);
             StandIn demo = new StandIn(0, dir, MiniSOAPMonitor.class.getName(), "rrcache")) {
            int mark = group.mark();
            // The first wait allows 60 seconds for the child to start up; the second uses the
            // default timeout.
            group.awaitOutput(mark, "/rrcache/services/RRCacheTestServiceA added as entry", 60_000);
            group.awaitOutput(mark, "/rrcache/services/RRCacheTestServiceB added as entry");
            String list = group.output(group.command("list", "RRCacheTestServiceB"));
            // (?s) lets .* span line breaks; some member of the list must be service A, reached
            // over HTTP on port 8181.
            assertTrue(list.matches("(?s).*member urn:uuid:\\S+: http://\\S+:8181/rrcache/services/RRCacheTestServiceA.*"), list);
        }
    }
}
