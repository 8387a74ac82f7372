/*
 * Checks NetstatV2 end to end against sockets that the tests open on loopback, then looks for the
 * rows those sockets must produce. Each test keeps its sockets open in try-with-resources while
 * the collector runs. run feeds NAME=VALUE strings to a fresh collector and calls executeV2 in
 * this JVM, and runOn does the same with os.name changed and then put back. runHost starts
 * CollectorHost in a child JVM, which the tests use where PATH must differ. rows, find,
 * assertEveryRow and assertError read the returned messages: a table's header row is skipped, rows
 * are matched by their leading cells, and an error must be the only message.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorHost;
import com.ibm.jac.Message;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Runs NetstatV2 as the host stand-in does, on this machine's real connections, through the
 * NetstatData.exe stand-ins that the build puts first on the PATH.
 */
public class NetstatV2Test
{
    // Java's plain sockets are IPv6 sockets that ss lists as such, so the tests ask for a family.
    private static final StandardProtocolFamily INET = StandardProtocolFamily.INET;

    private static ServerSocketChannel listen(StandardProtocolFamily family, String address) throws Exception
    {
        // Binding to port 0 lets the OS pick a free port, so tests don't collide with ports in
        // use; port() reads the chosen one back.
        return ServerSocketChannel.open(family).bind(new InetSocketAddress(address, 0));
    }

    private static String port(NetworkChannel channel) throws Exception
    {
        // The port is returned as a String because find compares cells with equals, and the IPv4
        // port cells are Strings (localPortKeepsPortsInRange casts row[2] to String).
        return "" + ((InetSocketAddress)channel.getLocalAddress()).getPort();
    }

    /** Runs the collector with NAME=VALUE parameters. */
    private static Message[] run(String... params)
    {
        // A fresh collector is needed for each run, since addParameterValue appends to the values
        // already held for a name, and a reused one would report a parameter as given twice.
        NetstatV2 collector = new NetstatV2();
        for (String param : params)
        {
            // The split is at the first '=', so "RESOLVE_ADDRESSES= " gives the value " ", and a
            // value may itself hold '='. Every param must contain '=': indexOf gives -1 otherwise
            // and substring throws.
            int eq = param.indexOf('=');
            collector.addParameterValue(param.substring(0, eq), param.substring(eq + 1));
        }
        return collector.executeV2();
    }

    /** Runs the collector on a host that presents the given OS, then restores os.name. */
    private static Message[] runOn(String os, String... params) throws Exception
    {
        String realOS = System.getProperty("os.name");
        // presentOS loads the JDK's process class before overwriting os.name, so helper
        // executables can still be started under a presented Windows name.
        CollectorHost.presentOS(os);
        try
        {
            return run(params);
        }
        finally
        {
            // Restored in finally, even when run throws, so later tests in the same JVM see the
            // real OS name.
            System.setProperty("os.name", realOS);
        }
    }

    /** The data rows of a table message, past its header row. */
    private static List<Object[]> rows(Message message)
    {
        // Fails on an error result, showing its key and text, instead of reading it as an empty
        // table.
        assertFalse(message.getName() + ": " + message.getText(), message.isError());
        Vector data = message.getDataVector();
        List<Object[]> rows = new ArrayList<>();
        // Starts at 1 because index 0 holds the column names (see the "PROTOCOL" check in
        // collectsIpv4ConnectionsCutToColumnSizes).
        for (int i = 1; i < data.size(); i++)
        {
            rows.add((Object[])data.get(i));
        }
        return rows;
    }

    private static Object[] find(List<Object[]> rows, Object... prefix)
    {
        for (Object[] row : rows)
        {
            // List.equals compares cell by cell with equals, so types count: IPv6 scope cells are
            // Integers and must be matched by 0, not "0". A prefix longer than a row makes subList
            // throw. Gives the first matching row, or null.
            if (Arrays.asList(row).subList(0, prefix.length).equals(Arrays.asList(prefix)))
            {
                return row;
            }
        }
        return null;
    }

    private static void assertEveryRow(List<Object[]> rows, int column, Object value)
    {
        // An empty row list passes, so the tests pair this with a find that proves a wanted row is
        // present.
        for (Object[] row : rows)
        {
            assertEquals(value, row[column]);
        }
    }

    private static void assertError(String key, String textPart, Message[] messages)
    {
        // An error result must be the only message, carrying the key as its name; its text is also
        // the failure message.
        assertEquals(1, messages.length);
        assertEquals(key, messages[0].getName());
        assertTrue(messages[0].getText(), messages[0].getText().contains(textPart));
    }

    /** Starts the host stand-in in its own JVM with the given PATH and returns what it printed. */
    private static String runHost(String path, String... args) throws Exception
    {
        // Uses the running JVM's own java binary and target/classes relative to the working
        // directory, so the tests must run from the project root after the classes are compiled.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", "target/classes", "com.ibm.jac.CollectorHost"));
        command.addAll(Arrays.asList(args));
        // stderr is merged so that warnings printed by logMessage and the host's usage errors show
        // up in the returned text.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // PATH is replaced, not extended, which decides which NetstatData.exe RuntimeHelper.exec
        // can find.
        builder.environment().put("PATH", path);
        Process process = builder.start();
        // All output is read before waitFor so the child can't block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void hostReadsProperties()
    {
        NetstatV2 collector = new NetstatV2();
        assertTrue(collector.getDescription().contains("Command: NetstatData.exe"));
        assertEquals(2, collector.getReleaseNumber());
        assertTrue(Arrays.asList(collector.getCompatibleOS()).contains("Windows Server 2008"));
        // Order matters: Arrays.asList equals the Vector only when the same names come in the same
        // order.
        assertEquals(Arrays.asList("RESOLVE_ADDRESSES", "PROTOCOL", "STATE", "LOCAL_PORT", "FOREIGN_PORT", "IP_VERSION"),
            collector.getParameters());
    }

    @Test
    public void hostReadsTableDefinitions()
    {
        Collector.CollectorTable[] tables = new NetstatV2().getTables();
        assertEquals(2, tables.length);
        assertEquals("WIN_NETSTAT_V2", tables[0].getName());
        assertEquals(6, tables[0].getColumns().size());
        assertEquals("WIN_NETSTAT_IPV6_V2", tables[1].getName());
        Collector.CollectorTable.Column scope = (Collector.CollectorTable.Column)tables[1].getColumns().get(2);
        assertEquals("LOCAL_SCOPE", scope.getName());
        // LOCAL_SCOPE is column 2, the first of the scope columns that NetstatDataParser turns
        // into Integers.
        assertEquals(java.sql.Types.INTEGER, scope.getType());
    }

    @Test
    public void collectsIpv4ConnectionsCutToColumnSizes() throws Exception
    {
        try (ServerSocketChannel server = listen(INET, "127.0.0.1");
             DatagramChannel udp = DatagramChannel.open(INET).bind(new InetSocketAddress("127.0.0.1", 0)))
        {
            // With no parameters both tables come back, the IPv6 one empty off Windows Server
            // 2008.
            Message[] messages = run();
            assertEquals(2, messages.length);
            assertEquals("WIN_NETSTAT_V2", messages[0].getName());
            assertEquals("PROTOCOL", ((Object[])messages[0].getDataVector().get(0))[0]);
            List<Object[]> rows = rows(messages[0]);
            assertNotNull(find(rows, "TCP", "127.0.0.1", port(server), "0.0.0.0", "*", "LISTEN"));
            assertNotNull(find(rows, "UDP", "127.0.0.1", port(udp), "0.0.0.0", "*", ""));
            Vector columns = new NetstatV2().getTables()[0].getColumns();
            for (Object[] row : rows)
            {
                for (int i = 0; i < row.length; i++)
                {
                    // Column i of the table definition gives the size for cell i, so no cell's
                    // text may be longer than its column.
                    int size = ((Collector.CollectorTable.Column)columns.get(i)).getSize();
                    assertTrue(row[i] + " fits " + size, row[i].toString().length() <= size);
                }
            }
        }
    }

    @Test
    public void missingExecutableIsReported() throws Exception
    {
        // Only system folders are on this PATH, so the helper can't be started and the host prints
        // the HCVHC0012E error line.
        String output = runHost("/usr/bin:/bin", "win.any.NetstatV2");
        assertTrue(output, output.contains(
            "Error HCVHC0012E: An error occurred attempting to run the following executable file: NetstatData.exe."));
    }

    @Test
    public void resolveAddressesShowsNames() throws Exception
    {
        try (ServerSocketChannel server = listen(INET, "127.0.0.1"))
        {
            // A lone blank value counts as not given: numbers.
            assertNotNull(find(rows(run("RESOLVE_ADDRESSES= ")[0]), "TCP", "127.0.0.1", port(server)));
            List<Object[]> rows = rows(run("RESOLVE_ADDRESSES=Yes")[0]);
            assertNotNull(find(rows, "TCP", "localhost"));
            assertNull(find(rows, "TCP", "127.0.0.1"));
        }
    }

    @Test
    public void protocolKeepsNamedProtocols() throws Exception
    {
        try (ServerSocketChannel server = listen(INET, "127.0.0.1");
             DatagramChannel udp = DatagramChannel.open(INET).bind(new InetSocketAddress("127.0.0.1", 0)))
        {
            // The unknown value is warned of and skipped.
            List<Object[]> rows = rows(run("PROTOCOL=udp", "PROTOCOL=SCTP")[0]);
            assertNotNull(find(rows, "UDP", "127.0.0.1", port(udp)));
            // The TCP listener is open too, so this proves the PROTOCOL filter removed it.
            assertEveryRow(rows, 0, "UDP");
        }
    }

    @Test
    public void stateKeepsNamedStates() throws Exception
    {
        try (ServerSocketChannel server = listen(INET, "127.0.0.1");
             SocketChannel client = SocketChannel.open(INET))
        {
            // Connecting adds ESTABLISHED rows, which the STATE filter must drop.
            client.connect(server.getLocalAddress());
            // " listen " shows that spaces and case are ignored in a state name.
            List<Object[]> rows = rows(run("STATE= listen ", "STATE=OPEN")[0]);
            assertNotNull(find(rows, "TCP", "127.0.0.1", port(server)));
            assertEveryRow(rows, 5, "LISTEN");
        }
    }

    @Test
    public void localPortKeepsPortsInRange() throws Exception
    {
        try (ServerSocketChannel server = listen(INET, "127.0.0.1"))
        {
            int from = Integer.parseInt(port(server)) - 1;
            // The range is inclusive around the server's port: for port 50000 it is "49999-50001".
            List<Object[]> rows = rows(run("LOCAL_PORT=" + from + "-" + (from + 2))[0]);
            assertNotNull(find(rows, "TCP", "127.0.0.1", port(server)));
            for (Object[] row : rows)
            {
                int local = Integer.parseInt((String)row[2]);
                assertTrue(row[2].toString(), from <= local && local <= from + 2);
            }
        }
    }

    @Test
    public void foreignPortKeepsThePort() throws Exception
    {
        try (ServerSocketChannel server = listen(INET, "127.0.0.1");
             SocketChannel client = SocketChannel.open(INET))
        {
            client.connect(server.getLocalAddress());
            List<Object[]> rows = rows(run("FOREIGN_PORT=" + port(server))[0]);
            // On the client's side the local port is the client's own port, and the foreign port
            // is the server's.
            assertNotNull(find(rows, "TCP", "127.0.0.1", port(client), "127.0.0.1", port(server), "ESTABLISHED"));
            // This also drops the server's listening row, whose foreign port is "*".
            assertEveryRow(rows, 4, port(server));
        }
    }

    @Test
    public void filterParameterErrors() throws Exception
    {
        assertError("HCVHC0030E", "maybe", run("RESOLVE_ADDRESSES=maybe"));
        // Giving a parameter twice is an error even when both values are the same.
        assertError("HCVHC0010E", "RESOLVE_ADDRESSES", run("RESOLVE_ADDRESSES=1", "RESOLVE_ADDRESSES=1"));
        assertError("HCVHC0061E", "PROTOCOL", run("PROTOCOL=SCTP"));
        assertError("HCVHC0061E", "STATE", run("STATE=OPEN"));
        // A range whose start is above its end is refused with HCVHC0036W, as is a service name
        // when addresses aren't resolved.
        assertError("HCVHC0036W", "9-1 was specified for the LOCAL_PORT", run("LOCAL_PORT=9-1"));
        assertError("HCVHC0036W", "ssh was specified for the FOREIGN_PORT", run("FOREIGN_PORT=ssh"));
        // With address resolving a service name is a filter that matches the resolved port name.
        assertEveryRow(rows(run("RESOLVE_ADDRESSES=true", "LOCAL_PORT=ssh")[0]), 2, "ssh");
    }

    @Test
    public void collectsIpv6Connections() throws Exception
    {
        try (ServerSocketChannel server = listen(StandardProtocolFamily.INET6, "::1"))
        {
            // The IPv6 table is filled only when the host presents Windows Server 2008; the last
            // check in ipVersionSelectsTables shows it stays empty otherwise.
            Message[] messages = runOn("Windows Server 2008");
            assertEquals("WIN_NETSTAT_IPV6_V2", messages[1].getName());
            // An IPv6 row has eight cells: the scopes come after each address as Integer 0, and a
            // listener's foreign side is "::", 0, "*".
            assertNotNull(find(rows(messages[1]), "TCP", "::1", 0, port(server), "::", 0, "*", "LISTEN"));
        }
    }

    @Test
    public void ipVersionSelectsTables() throws Exception
    {
        try (ServerSocketChannel server = listen(INET, "127.0.0.1");
             ServerSocketChannel server6 = listen(StandardProtocolFamily.INET6, "::1"))
        {
            Message[] messages = runOn("Windows Server 2008", "IP_VERSION=4");
            assertNotNull(find(rows(messages[0]), "TCP", "127.0.0.1", port(server)));
            // The table that IP_VERSION leaves out still comes back, with a header and no rows.
            assertEquals(0, rows(messages[1]).size());
            messages = runOn("Windows Server 2008", "IP_VERSION=6");
            assertEquals(0, rows(messages[0]).size());
            assertNotNull(find(rows(messages[1]), "TCP", "::1", 0, port(server6)));
            // Elsewhere IPv6 can't be collected.
            messages = run("IP_VERSION=6");
            assertEquals(0, rows(messages[0]).size() + rows(messages[1]).size());
        }
        assertError("HCVHC0036W", "5 was specified for the IP_VERSION", run("IP_VERSION=5"));
        assertError("HCVHC0010E", "IP_VERSION", run("IP_VERSION=4", "IP_VERSION=6"));
    }

    @Test
    public void failedIpv4RunIsMarkedWhenIpv6IsCollected() throws Exception
    {
        Path bin = Files.createTempDirectory("netstat");
        // This script writes "broken" to stderr and exits with 3, to stand for a failing IPv4
        // helper.
        Path failing = Files.writeString(bin.resolve("NetstatData.exe"), "#!/bin/sh\necho broken >&2\nexit 3\n");
        // Without the execute bit the script couldn't be started at all, which would test the
        // wrong failure.
        failing.toFile().setExecutable(true);
        // The link target is made absolute because a relative target would resolve against the
        // temporary folder.
        Files.createSymbolicLink(bin.resolve("NetstatDataV6.exe"), Path.of("stubs/bin/NetstatData.exe").toAbsolutePath());
        // The temporary folder comes first on PATH so its failing helper hides any other
        // NetstatData.exe.
        String path = bin + ":" + System.getenv("PATH");
        String output = runHost(path, "--os=Windows Server 2008", "win.any.NetstatV2");
        // When IPv6 is collected too, the IPv4 failure shows as a row of nulls with ERROR in
        // STATE, and the IPv6 table still follows.
        assertTrue(output, output.contains("Message WIN_NETSTAT_V2:\nPROTOCOL\tLOCAL_ADDRESS\tLOCAL_PORT\tFOREIGN_ADDRESS\tFOREIGN_PORT\tSTATE\n"
            + "null\tnull\tnull\tnull\tnull\tERROR\nMessage WIN_NETSTAT_IPV6_V2:"));
        output = runHost(path, "--os=Windows Server 2008", "win.any.NetstatV2", "IP_VERSION=4");
        // With only IPv4 asked for, the failure instead becomes HCVHC0017E, whose text carries the
        // helper's stderr.
        assertTrue(output, output.contains("Error HCVHC0017E: ") && output.contains("broken"));
    }
}
