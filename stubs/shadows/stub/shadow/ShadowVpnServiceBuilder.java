// Stand-in for the device's TUN interface: a Robolectric shadow of VpnService.Builder.
// Under Robolectric the real Builder cannot add addresses or allowed apps and establish()
// returns null; this one takes the addresses, routes and DNS server, records the last allowed
// app, and establish() hands back a real descriptor.
package stub.shadow;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static String lastAllowedApplication;
    private static int establishCount;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        lastAllowedApplication = packageName;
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

    public static String lastAllowedApplication() { return lastAllowedApplication; }
    public static int establishCount() { return establishCount; }

    // Robolectric does not reset shadows listed under shadows=: call this from @Before.
    public static void reset() {
        lastAllowedApplication = null;
        establishCount = 0;
    }
}
