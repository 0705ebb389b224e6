/*
 * Stand-in for the dive watch (a device, so not rebuilt): a plain fake on Robolectric's Bluetooth
 * shadows. It advertises under a name, offers the service and characteristics of
 * MyWatchGattAttributes and answers each frame the app writes from its own state: 0x23 firmware
 * version, 0x38 file list and 0x39 blocks of the .mwb logs it holds, 0x28 EPO time, 0x29 steps,
 * 0x20 settings, 0x21 setting change, 0x30/0x31/0x32 file uploads (kept in files, an ack every 32
 * packets), 0x17 reboot. Not app code.
 *
 * Host's part: Robolectric's BluetoothGatt calls onCharacteristicWrite inside writeCharacteristic
 * and never reports a connection; as on a phone, the write echo, the watch's answer and the
 * connection are posted to the main looper here instead.
 */
package stubs.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.miviria.divestory.services.utils.MyWatchGattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class Watch {
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Bundle (3), version (3 digits), update style (1). */
    public String firmware = "ABC030\u0001";
    /** Dive logs by start time (s). */
    public final TreeMap<Long, byte[]> logs = new TreeMap<>();
    public long epoTime, stepTime;
    public int steps, reboots;
    /** Settings by type: [group, type, value...]. */
    public final Map<Integer, byte[]> settings = new LinkedHashMap<>();
    /** Uploaded files by folder/name. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** While set, the ack of a 32-packet upload block waits for releaseAck(). */
    public boolean holdAcks;
    private Runnable heldAck;

    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ByteArrayOutputStream upload;
    private String uploadPath;
    private int nextPacket;

    /** A watch in range of the phone, whose Bluetooth is on. */
    public Watch(Context ctx, String name) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    public void addLog(byte[] mwb) {
        long start = 0;
        for (int i = 3; i >= 0; i--) start = start << 8 | (mwb[56 + i] & 0xFF);
        logs.put(start, mwb);
    }

    /** One advertisement, seen by the legacy scans running now (new-style scans get it on start). */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, -50, new byte[0]);
        }
    }

    public void releaseAck() {
        holdAcks = false;
        if (heldAck != null) main.post(heldAck);
        heldAck = null;
    }

    /** Runs the main looper (and its clock) until done, waiting for background work in between. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic c02, c03, c04;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            app = shadowOf(gatt).getGattCallback();
            BluetoothGattService s = new BluetoothGattService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            c02 = characteristic(s, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            c03 = characteristic(s, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            c04 = characteristic(s, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004, BluetoothGattCharacteristic.PROPERTY_INDICATE);
            shadowOf(gatt).addDiscoverableService(s);
        }

        BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
            return c;
        }

        void notify(BluetoothGattCharacteristic c, byte... value) {
            if (shadowOf(gatt).isClosed()) return;
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            main.post(() -> {
                c.setValue(frame);
                app.onCharacteristicWrite(g, c, status);
            });
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) receive(this, frame);
            });
        }
    }

    private void connected(BluetoothGatt gatt) {
        Link link = new Link(gatt);
        shadowOf(gatt).setGattCallback(link);
        main.post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
    }

    private void receive(Link l, byte[] f) {
        switch (f[0] & 0xFF) {
            case 0x23:
                l.notify(l.c02, concat(new byte[]{0x23}, firmware.getBytes(StandardCharsets.US_ASCII)));
                break;
            case 0x38: {
                int i = 0;
                for (Map.Entry<Long, byte[]> e : logs.entrySet()) {
                    byte[] rec = new byte[18];
                    put(rec, 0, i++, 2);
                    System.arraycopy(String.format("%08X", e.getKey()).getBytes(StandardCharsets.US_ASCII), 0, rec, 2, 8);
                    put(rec, 10, e.getValue().length, 4);
                    int sum = 0;
                    for (byte b : e.getValue()) sum += b & 0xFF;
                    put(rec, 14, sum, 4);
                    l.notify(l.c03, rec);
                }
                l.notify(l.c04, (byte) 0x38);
                break;
            }
            case 0x39: {
                byte[] log = new ArrayList<>(logs.values()).get(get(f, 1, 2));
                int from = get(f, 3, 2) * MyWatchGattAttributes.BLOCK_SIZE;
                int to = Math.min(log.length, from + MyWatchGattAttributes.BLOCK_SIZE);
                for (int p = 0; from + p * 19 < to; p++) {
                    int off = from + p * 19;
                    l.notify(l.c03, concat(new byte[]{(byte) p}, Arrays.copyOfRange(log, off, Math.min(to, off + 19))));
                }
                l.notify(l.c04, (byte) 0x39);
                break;
            }
            case 0x28:
                l.notify(l.c02, concat(new byte[]{0x28}, le(epoTime, 4)));
                break;
            case 0x29:
                l.notify(l.c02, concat(new byte[]{0x29}, le(stepTime, 4), le(steps, 4)));
                break;
            case 0x20:
                for (byte[] s : settings.values()) l.notify(l.c02, concat(new byte[]{0x20}, s));
                l.notify(l.c02, (byte) 0x20, (byte) 0);
                break;
            case 0x21:
                settings.put((int) f[2], Arrays.copyOfRange(f, 1, f.length));
                l.notify(l.c02, f);
                break;
            case 0x30: {
                String folder = name(f, 2), name = name(f, 10);
                uploadPath = folder.endsWith("/") ? folder + name : folder + "/" + name;
                upload = new ByteArrayOutputStream();
                nextPacket = 0;
                l.notify(l.c02, concat(new byte[]{0x30, f[1], 0}, Arrays.copyOfRange(f, 2, 5), Arrays.copyOfRange(f, 10, 13), new byte[]{1}));
                break;
            }
            case 0x31: {
                int idx = get(f, 1, 3);
                if (upload == null) break;
                if (idx != nextPacket) {
                    l.notify(l.c02, concat(new byte[]{0x31}, le(idx, 3), le(nextPacket, 3)));
                    break;
                }
                upload.write(f, 4, f.length - 4);
                nextPacket++;
                if (idx % 32 == 31) {
                    heldAck = () -> l.notify(l.c02, (byte) 0x31, (byte) 0);
                    if (!holdAcks) releaseAck();
                }
                break;
            }
            case 0x32:
                if (upload == null) break;
                files.put(uploadPath, upload.toByteArray());
                upload = null;
                l.notify(l.c02, (byte) 0x32);
                break;
            case 0x17:
                reboots++;
                break;
        }
    }

    private static String name(byte[] f, int off) {
        int end = off;
        while (end < off + 8 && end < f.length && f[end] != 0) end++;
        return new String(f, off, end - off, StandardCharsets.US_ASCII);
    }

    private static int get(byte[] b, int off, int len) {
        int v = 0;
        for (int i = len - 1; i >= 0; i--) v = v << 8 | (b[off + i] & 0xFF);
        return v;
    }

    private static void put(byte[] b, int off, long v, int len) {
        for (int i = 0; i < len; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    private static byte[] le(long v, int len) {
        byte[] b = new byte[len];
        put(b, 0, v, len);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
