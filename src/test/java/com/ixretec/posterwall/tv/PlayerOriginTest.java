/*
 * Checks the origin rules of PlayerOrigin, built from one player page URL. isPage must match
 * scheme, host, port and path, with a query allowed. isApi must match the same origin with a path
 * under /api/ as a whole segment. bundledPath gives the file name only for an allowlisted
 * top-level file on that origin, and null otherwise.
 */
package com.ixretec.posterwall.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Set;

import org.junit.Test;

public class PlayerOriginTest {
    private final PlayerOrigin origin = new PlayerOrigin("https://player.example/player.php");

    @Test
    public void originRules() {
        assertTrue(origin.isPage(URI.create("https://player.example/player.php?x=1")));
        assertFalse(origin.isPage(URI.create("http://player.example/player.php")));
        // The explicit 8443 differs from the https default of 443, so a matching host alone is not
        // enough.
        assertFalse(origin.isPage(URI.create("https://player.example:8443/player.php")));
        assertFalse(origin.isPage(URI.create("https://other.example/player.php")));
        assertFalse(origin.isPage(URI.create("about:blank")));

        assertTrue(origin.isApi(URI.create("https://player.example/api/manifest")));
        assertFalse(origin.isApi(URI.create("https://player.example/apix")));
        assertFalse(origin.isApi(URI.create("https://legacy.example/api/manifest")));

        Set<String> allowlist = Set.of("player.js");
        assertEquals("player.js",
                origin.bundledPath(URI.create("https://player.example/player.js"), allowlist));
        // The file name is allowlisted, but it sits in a subfolder, so only paths one level deep
        // map to bundled files.
        assertNull(origin.bundledPath(URI.create("https://player.example/x/player.js"), allowlist));
        assertNull(origin.bundledPath(URI.create("https://player.example/"), allowlist));
        assertNull(origin.bundledPath(URI.create("http://player.example/player.js"), allowlist));
    }
}
