// Stand-in for the device's TUN interface: a Robolectric shadow of VpnService.Builder.
// Under Robolectric the real Builder cannot add addresses or allowed apps and establish()
// returns null; this one records each value and establish() hands back a real descriptor.
package stub.shadow;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final List<String> addresses = new ArrayList<>();
    private static final List<String> routes = new ArrayList<>();
    private static final List<String> dnsServers = new ArrayList<>();
    private static final List<String> allowedApplications = new ArrayList<>();
    private static int mtu;
    private static String session;
    private static int establishCount;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String value) {
        session = value;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("stub-tun", ".dev");
            tun.deleteOnExit();
            establishCount++;
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in TUN could not be made", e);
        }
    }

    public static List<String> addresses() { return new ArrayList<>(addresses); }
    public static List<String> routes() { return new ArrayList<>(routes); }
    public static List<String> dnsServers() { return new ArrayList<>(dnsServers); }
    public static List<String> allowedApplications() { return new ArrayList<>(allowedApplications); }
    public static String lastAllowedApplication() {
        return allowedApplications.isEmpty() ? null : allowedApplications.get(allowedApplications.size() - 1);
    }
    public static int mtu() { return mtu; }
    public static String session() { return session; }
    public static int establishCount() { return establishCount; }

    // Robolectric does not reset shadows listed under shadows=: call this from @Before.
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        allowedApplications.clear();
        mtu = 0;
        session = null;
        establishCount = 0;
    }
}
