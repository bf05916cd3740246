/*
 * Validates release metadata once, at construction, so every instance has the expected package, a
 * positive version, a patterned name, a capped size and a 64-digit lowercase hex digest; callers
 * then build its download address or compare versions.
 */
package com.ixretec.posterwall.tv;

final class UpdateRelease {
    static final String DIRECTORY = "https://downloads.example/fire-tv/";
    /**
     * This is 134,217,728 bytes, the largest size accepted.
     */
    static final long MAX_BYTES = 128L * 1024L * 1024L;
    static final String PACKAGE = "com.signmixer.tv.player";
    final int version;
    final String name;
    final long bytes;
    final String sha256;

    UpdateRelease(String packageName, int version, String name,
            long bytes, String sha256) {
        if (!PACKAGE.equals(packageName) || version <= 0
                || !name.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}-tv\\.[0-9]{1,9}")
                || bytes <= 0 || bytes > MAX_BYTES
                || !sha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid SignMixer update metadata");
        }
        this.version = version; this.name = name; this.bytes = bytes;
        this.sha256 = sha256;
    }

    String downloadUrl() {
        return DIRECTORY + "SignMixer-Fire-TV-" + name + ".apk";
    }

    /**
     * Equal versions count as not newer.
     */
    boolean newerThan(int currentVersion) { return version > currentVersion; }
}
