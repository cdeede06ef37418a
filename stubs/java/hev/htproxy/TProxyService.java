// Stand-in for hev-socks5-tunnel's Java entry class (tun2socks). It moves no packets:
// it checks its arguments and records whether it runs, with which config file and TUN fd.
package hev.htproxy;

import java.io.File;

public class TProxyService {
    private static boolean running;
    private static String configPath;
    private static int tunFd = -1;

    public static synchronized void TProxyStartService(String configPath, int fd) {
        if (configPath == null || !new File(configPath).isFile()) {
            throw new IllegalStateException("tun2socks config not found: " + configPath);
        }
        if (fd < 0) {
            throw new IllegalStateException("bad TUN fd: " + fd);
        }
        TProxyService.configPath = configPath;
        tunFd = fd;
        running = true;
    }

    public static synchronized void TProxyStopService() {
        running = false;
        configPath = null;
        tunFd = -1;
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized String configPath() {
        return configPath;
    }

    public static synchronized int tunFd() {
        return tunFd;
    }
}
