package com.ixretec.posterwall.tv;

import java.net.URI;
import java.util.Set;

final class PlayerOrigin {
    private final URI page;

    PlayerOrigin(String pageUrl) {
        page = URI.create(pageUrl);
    }

    private boolean sameOrigin(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && page.getHost().equalsIgnoreCase(uri.getHost())
                && page.getPort() == uri.getPort();
    }

    boolean isPage(URI uri) {
        return sameOrigin(uri) && page.getPath().equals(uri.getPath());
    }

    boolean isApi(URI uri) {
        return sameOrigin(uri) && uri.getPath().startsWith("/api/");
    }

    /**
     * For example, https://player.example/player.js gives "player.js" when the allowlist holds it.
     */
    String bundledPath(URI uri, Set<String> allowlist) {
        if (!sameOrigin(uri) || !uri.getPath().startsWith("/")) return null;
        String path = uri.getPath().substring(1);
        return allowlist.contains(path) ? path : null;
    }
}
