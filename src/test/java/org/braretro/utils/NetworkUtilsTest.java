package org.braretro.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.braretro.exceptions.ExceptionsPackageRegister;
import org.junit.Test;

/**
 * The addresses of this host come from a hosts file of the test's, read by the JVM's resolver.
 */
public class NetworkUtilsTest {

    @Test
    public void shortSiteLocalAddressIsTheHostIp() throws Exception {
        File hosts = File.createTempFile("hosts", ".txt");
        hosts.deleteOnExit();
        String hostName = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath()), "UTF-8").trim();
        Files.write(hosts.toPath(), ("10.1.2.3 " + hostName + "\n").getBytes("UTF-8"));
        System.setProperty("jdk.net.hosts.file", hosts.getPath());
        ExceptionsPackageRegister.registerPackageAccessorsImpls();

        assertEquals("10.1.2.3", new NetworkUtils().gimmeThisHostIP());
    }
}
