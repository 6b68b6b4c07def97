// Stand-in for the device's VPN interface (Robolectric has no TUN): a shadow of VpnService.Builder that records the per-app choices and hands out one end of a connected loopback UDP pair, which keeps packet boundaries like a TUN descriptor; the other end is peer().
package me.zallefen.go.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The per-app choices of the last established interface. */
    public static List<String> allowed, disallowed;
    private final List<String> allowedHere = new ArrayList<>();
    private final List<String> disallowedHere = new ArrayList<>();
    private static DatagramChannel peer;
    @RealObject
    private VpnService.Builder builder;

    /**
     * The test's end of the last established interface: write a packet to send it to the service,
     * read one to get what the service wrote.
     */
    public static DatagramChannel peer() {
        return peer;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedHere.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedHere.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        allowed = allowedHere;
        disallowed = disallowedHere;
        final DatagramChannel device = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        peer = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        device.connect(peer.getLocalAddress());
        peer.connect(device.getLocalAddress());
        // The channel's descriptor is private; sun.misc.Unsafe reads it without opening java.base.
        try {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Object fd = unsafe.getObject(device, unsafe.objectFieldOffset(device.getClass().getDeclaredField("fd")));
            return new ParcelFileDescriptor((FileDescriptor) fd) {
                // Robolectric's own close reaches into java.io.FileDescriptor, which Java 17 refuses.
                @Override
                public void close() throws IOException {
                    device.close();
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
