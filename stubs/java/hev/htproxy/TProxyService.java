// Stand-in for hev-socks5-tunnel's Java entry class (tun2socks). It moves no packets:
// starting checks that the config file and the TUN fd are usable; stopping has nothing to undo.
package hev.htproxy;

import java.io.File;

public class TProxyService {
    public static void TProxyStartService(String configPath, int fd) {
        if (configPath == null || !new File(configPath).isFile()) {
            throw new IllegalStateException("tun2socks config not found: " + configPath);
        }
        if (fd < 0) {
            throw new IllegalStateException("bad TUN fd: " + fd);
        }
    }

    public static void TProxyStopService() {
    }
}
