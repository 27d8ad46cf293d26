/*
 * Tests how PerfTimes pulls a MAC address out of each platform's command output. Every sample is
 * written to a temporary file and handed over as a "cat" command, so the parser runs on fixed
 * text. Samples embed this host's real address or name, because the parser uses them to pick which
 * adapter counts. Each call first clears the static cache. The last test launches PerfTimes in a
 * child JVM to check its command-line output.
 */
package com.sap.bc.krn.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * getMacAddress(opsy, cmd) on sample command output, read back with "cat <file>"; the samples are
 * built around this host's address and name, as each parser matches one or the other.
 */
public class PerfTimesMacAddressTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String ip;
    private String host;

    @Before
    public void setUp() throws Exception
    {
        // Read for every test, so the samples carry the same address and name the parser looks up
        // on this host.
        ip   = InetAddress.getLocalHost().getHostAddress();
        host = InetAddress.getLocalHost().getHostName();
    }

    private String cat(String sample) throws IOException
    {
        File f = tmp.newFile();
        // ISO-8859-1 maps each character to one byte, so the file holds exactly the sample text.
        Files.write(f.toPath(), sample.getBytes("ISO-8859-1"));
        return "cat " + f.getAbsolutePath();
    }

    private String mac(String opsy, String sample) throws IOException
    {
        // Cleared before every parse so each sample is read afresh.
        PerfTimes.macAddress = null;                 // the result is cached per JVM
        return new PerfTimes(true).getMacAddress(opsy, cat(sample));
    }

    @Test
    public void linuxTakesTheMacBeforeTheLocalAddress() throws Exception
    {
        String ifconfig = "eth0: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500\n"
                        + "        ether 00:11:22:33:44:55  txqueuelen 1000  (Ethernet)\n\n"
                        + "eth1: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500\n"
                        + "        ether 0:1a:2b:3:4c:5d  txqueuelen 1000  (Ethernet)\n"
                        + "        inet " + ip + "  netmask 255.255.255.0\n";
        // eth1's "0:1a:2b:3:4c:5d" is expected padded and uppercased to 001A2B034C5D; eth1 wins
        // over eth0's earlier MAC because its block holds the local address.
        assertEquals("001A2B034C5D", mac("Linux", ifconfig));
    }

    @Test
    public void eachPlatformParsesItsOwnOutput() throws Exception
    {
        // Expects the second address, ...5F, which is the one right before the IPv4 line with the
        // local address.
        assertEquals("001A2B3C4D5F", mac("Windows 10",
            "   Physical Address. . . . . . . . . : 00-1A-2B-3C-4D-5E\n"
          + "   Physical Address. . . . . . . . . : 00-1A-2B-3C-4D-5F\n"
          + "   IPv4 Address. . . . . . . . . . . : " + ip + "\n"));
        // The tu1 link row wins because the next tu1 row names this host.
        assertEquals("08002BAABB02", mac("OSF1",
            "tu0  1500  <Link>  08:00:2b:aa:bb:01  1000  0\n"
          + "tu1  1500  <Link>  08:00:2b:aa:bb:02  1000  0\n"
          + "tu1  1500  net/24  " + host + "  1000  0\n"));
        // Dot-separated groups are padded: 0.6.29.b9.1c.a2 becomes 000629B91CA2.
        assertEquals("000629B91CA2", mac("AIX", "en0  1500  link#2  0.6.29.b9.1c.a2  5000  0\n"));
        // The 0x prefix is expected to be dropped.
        assertEquals("00306E4A1B2C", mac("HP-UX", "Hardware Station Address\n0x00306E4A1B2C\n"));
        assertEquals("0003BA123456", mac("SunOS", host + " (" + ip + ") at 0:3:ba:12:34:56 permanent\n"));
        assertEquals("4000AB01CD02", mac("z/OS", "DEVICE\nLINK NAME: ETH1\nMAC ADDRESS ETHERNET: 4000AB01CD02\n"));
        assertEquals("0004AC1E2F3A", mac("OS/400", "Adapter  0:4:ac:1e:2f:3a\n"));
        assertEquals("001122334455", mac("Plan 9", host + " 00:11:22:33:44:55\n"));
    }

    @Test
    public void noMacAndNoMacAddressFileIsAnIOException() throws Exception
    {
        // A MAC_ADDRESS file in the working directory would stand in for the missing MAC, so the
        // test needs it absent.
        assertFalse("a MAC_ADDRESS file here would be read", new File("MAC_ADDRESS").exists());
        try {
            mac("Linux", "lo: flags=73<UP,LOOPBACK,RUNNING>  mtu 65536\n");
            fail("no MAC in the output");
        } catch (IOException expected) {
            // After a failed parse, the cache is expected to hold this marker rather than null.
            assertEquals("mac_adr_fail", PerfTimes.macAddress);
        }
    }

    private String runMain(String... args) throws Exception
    {
        // Runs the same Java home and classpath as the test, so the child JVM sees the compiled
        // PerfTimes.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "com.sap.bc.krn.perf.PerfTimes"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to end of stream before waitFor, so the child never blocks on a full output pipe.
        p.getInputStream().transferTo(out);
        // Exit code must be 0; the captured output is the failure message.
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    @Test
    public void commandLine() throws Exception
    {
        // -test parses its string once per separator, so one run checks both ':' and '-'.
        String out = runMain("-experthelp", "-test", "ether 0:1a:2b:3:4c:5d 1-2-3-4-5-x");
        assertTrue(out, out.contains("- test    <string>"));
        assertTrue(out, out.contains("sep ':' <001A2B034C5D>"));
        assertTrue(out, out.contains("sep '-' <null>"));   // "5-x" is no hex group

        // no java.library.path: loading the native library would fail
        out = runMain("-nonative", "-mac", "-macsys", "Linux", "-maccmd",
                      cat("        ether 0:1a:2b:3:4c:5d\n        inet " + ip + "\n"));
        assertTrue(out, out.contains("MAC Address.....: 001A2B034C5D"));
        assertFalse(out, out.contains("Check Native Lib"));
    }
}
