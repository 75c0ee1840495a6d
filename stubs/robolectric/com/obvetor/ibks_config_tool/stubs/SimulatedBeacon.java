package com.obvetor.ibks_config_tool.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;


/**
 * Stand-in for a real beacon (a device): a simulated iBKS beacon for Robolectric runs. It
 * advertises through Robolectric's BluetoothLeScanner shadow. Robolectric hands stored results
 * over only when a scan starts, so a beacon advertises before the app scans.
 *
 * A beacon that advertises is in range: SimulatedGattShadow connects the app's connectGatt to it.
 * Its GATT table is GAP, GATT and device information (8 entries as the app counts them), the
 * Eddystone configuration service (a3c87501..0c), an iBeacon service (6), a global service (8,
 * ff05 = firmware update) and, on a card beacon, static mode (fb01). Reads and writes follow the
 * Eddystone GATT rules and keep real state in the public fields below, which a test sets before
 * the connection and reads after a save. Values are lowercase hex.
 */
public class SimulatedBeacon {

    public final String address;
    public String name;
    public int rssi;
    /** Advertises as a DFU bootloader: "nrf51" (DFU service, name "iBKS_DFU"), "nrf52" or "nrf52v3". */
    public String dfuMode;
    /** Eddystone slots as the ADV slot data characteristic reads them: frame type, TX power, data; "" = off. */
    public final String[] eddSlots = {"", "", "", ""};

    // ---- device information (their texts choose the app's firmware path) ----
    public String firmware = "EDSTEID52 V2.2019.04.12.1";
    public String hardware = "IBKS105 V3";
    public String serial;
    /** null: the beacon has no manufacturer characteristic. */
    public String manufacturer = "Accent Systems";
    /** The pre-2016 layout: no iBeacon/global services, a legacy fff8 update trigger (an invalid table for the app). */
    public boolean oldGattTable;
    /** Has the static mode characteristic (a card beacon, 35 characteristics). */
    public boolean card;
    /** Supported radio TX powers as the capabilities list them; null: by firmware (nRF52 or nRF51 table). */
    public String txPowers;
    /** Bootloader entered on an update request; null: "nrf52v3" for EDSTEID52 firmware, else "nrf51". */
    public String dfuTarget;

    // ---- lock ----
    /** The 16-byte lock key, 32 hex. */
    public String key = "00000000000000000000000000000000";
    /** 0 locked, 1 unlocked (relocks on disconnect), 2 unlocked with relock disabled. */
    public int lockState = 1;

    // ---- Eddystone slot settings (the frames are in eddSlots) ----
    public final String[] eddInterval = {"03e8", "03e8", "03e8", "03e8"};
    public final String[] eddRadioTx = {"00", "00", "00", "00"};
    /** Advertised TX power of a slot while it is off; an active slot carries it in its frame. */
    public final String[] eddAdvTx = {"ee", "ee", "ee", "ee"};

    // ---- iBeacon slots ----
    /** UUID(16) + major(2) + minor(2), or "00" = off. */
    public final String[] ibkFrame = {"00", "00"};
    public final String[] ibkInterval = {"03e8", "03e8"};
    public final String[] ibkTx = {"00", "00"};
    public final String[] ibkCal = {"c5", "c5"};
    public final String[] ibkExtra = {"00", "00"};

    // ---- global and card ----
    /** Seconds, 3 bytes; "000000" both = always connectable, "ffffff" both = not connectable. */
    public String connPeriod = "000000";
    public String connWindow = "000000";
    /** Minutes since midnight (2 bytes) and the advertising on/off hours (1 byte each). */
    public String actHour = "0000";
    public String onHour = "00";
    public String offHour = "00";
    public String staticMode = "00";
    /** The global characteristic after the name (ff02); the app never reads it. Kept as written. */
    public String ff02 = "";

    /** Every accepted write, "uuid-prefix=hex" (e.g. "a3c8750a=00..."), in order. */
    public final List<String> writes = Collections.synchronizedList(new ArrayList<String>());

    // ---- connection state ----
    int eddActive, ibkActive;
    private byte[] challenge;
    private final String[][] eid = new String[4][]; // identity key, beacon public key, exponent
    private final long boot = System.currentTimeMillis();
    /** EID clock (seconds) at creation. */
    public long clock0 = 4096;
    private SimulatedBeacon factory;
    SimulatedGattShadow link;

    static final Map<String, SimulatedBeacon> AIR = new ConcurrentHashMap<>();

    public SimulatedBeacon(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.serial = "IBKS105-" + address.replace(":", "").substring(6);
        factory = new SimulatedBeacon(this);
    }

    private SimulatedBeacon(SimulatedBeacon o) {
        address = o.address;
        copyConfig(o, this);
    }

    private static void copyConfig(SimulatedBeacon from, SimulatedBeacon to) {
        to.name = from.name;
        to.connPeriod = from.connPeriod;
        to.connWindow = from.connWindow;
        to.actHour = from.actHour;
        to.onHour = from.onHour;
        to.offHour = from.offHour;
        to.staticMode = from.staticMode;
        String[][] a = {from.eddSlots, from.eddInterval, from.eddRadioTx, from.eddAdvTx, from.ibkFrame,
                from.ibkInterval, from.ibkTx, from.ibkCal, from.ibkExtra};
        String[][] b = {to.eddSlots, to.eddInterval, to.eddRadioTx, to.eddAdvTx, to.ibkFrame,
                to.ibkInterval, to.ibkTx, to.ibkCal, to.ibkExtra};
        for (int i = 0; i < a.length; i++) System.arraycopy(a[i], 0, b[i], 0, a[i].length);
        for (int i = 0; i < 4; i++) to.eid[i] = from.eid[i];
    }

    /** Locked with this key. */
    public SimulatedBeacon locked(String key) {
        this.key = key;
        lockState = 0;
        return this;
    }

    /** The beacon advertising at this address, if any. */
    public static SimulatedBeacon inRange(String address) {
        return AIR.get(address);
    }

    public BluetoothDevice device() {
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(dev).setName(dfuMode == null ? name : dfuName());
        return dev;
    }

    private String dfuName() {
        return dfuMode.equals("nrf51") ? "iBKS_DFU" : dfuMode.equals("nrf52") ? "IBKSDFU52" : "IBKSDFU52V3";
    }

    /** The advertising payload: flags, Eddystone service data of the first active slot, name. */
    public byte[] scanRecord() {
        StringBuilder sb = new StringBuilder();
        if (dfuMode != null) {
            if (dfuMode.equals("nrf51")) {
                sb.append(ad("09", ascii(dfuName())));
                // 128-bit DFU service 00001530-1212-EFDE-1523-785FEABCD123, little endian
                sb.append(ad("07", "23d1bcea5f782315deef121230150000"));
            } else {
                sb.append(ad("01", "06")).append(ad("02", "59fe")).append(ad("09", ascii(dfuName())));
            }
            return hex(sb.toString());
        }
        sb.append(ad("01", "06")).append(ad("03", "aafe"));
        for (int i = 0; i < 4; i++) {
            String slot = slotData(i);
            if (slot.length() > 2) {
                sb.append(ad("16", "aafe" + advertisedFrame(slot)));
                break;
            }
        }
        sb.append(ad("09", ascii(name)));
        return hex(sb.toString());
    }

    /** An EID slot is read as 30, exponent, clock, EID; its frame carries TX power and EID. */
    static String advertisedFrame(String slot) {
        if (slot.startsWith("30") && slot.length() >= 28) {
            return "30" + "00" + slot.substring(12, 28);
        }
        return slot;
    }

    public ScanResult scanResult() {
        return new ScanResult(device(), ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** Puts this beacon's advertisement where the next scan of the app finds it. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult());
        AIR.put(address, this);
    }

    // ================================ GATT ================================

    static final String BASE = "-0000-1000-8000-00805f9b34fb";
    static final String EDD = "-8ed3-4bdf-8a39-a01bebede295";
    /** Characteristic roles, numbered as the app's chars list indexes them (0-7 device info). */
    static final int DEV_NAME = 0, APPEARANCE = 1, PPCP = 2, CENTRAL_ADDR = -1, SERVICE_CHANGED = 3,
            MANUF = 4, SERIAL = 5, HARDWARE = 6, FIRMWARE = 7, CAPS = 8, ACTIVE_SLOT = 9, INTERVAL = 10,
            RADIO_TX = 11, ADV_TX = 12, LOCK = 13, UNLOCK = 14, PUBLIC_KEY = 15, EID_KEY = 16,
            SLOT_DATA = 17, RESET = 18, REMAIN = 19, IBK_SLOT = 20, IBK_INTERVAL = 21, IBK_TX = 22,
            IBK_CAL = 23, IBK_FRAME = 24, IBK_EXTRA = 25, NAME = 26, FF02 = 27, PERIOD = 28, WINDOW = 29,
            UPDATE = 30, ACT_HOUR = 31, ON_HOUR = 32, OFF_HOUR = 33, STATIC = 34, LEGACY = 40, LEGACY_UPDATE = 47;

    private final Map<UUID, Integer> roles = new ConcurrentHashMap<>();

    private static UUID sig(String hex4) {
        return UUID.fromString("0000" + hex4 + BASE);
    }

    private BluetoothGattService service(UUID uuid, Object... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i += 2) {
            UUID u = chars[i] instanceof UUID ? (UUID) chars[i] : sig((String) chars[i]);
            roles.put(u, (Integer) chars[i + 1]);
            s.addCharacteristic(new BluetoothGattCharacteristic(u,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return s;
    }

    /** The GATT table, fresh characteristic objects per connection, in the order the beacon reports it. */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> l = new ArrayList<>();
        l.add(service(sig("1800"), "2a00", DEV_NAME, "2a01", APPEARANCE, "2a04", PPCP, "2aa6", CENTRAL_ADDR));
        l.add(service(sig("1801"), "2a05", SERVICE_CHANGED));
        l.add(manufacturer == null
                ? service(sig("180a"), "2a25", SERIAL, "2a27", HARDWARE, "2a28", FIRMWARE)
                : service(sig("180a"), "2a29", MANUF, "2a25", SERIAL, "2a27", HARDWARE, "2a28", FIRMWARE));
        if (oldGattTable) {
            Object[] c = new Object[16];
            for (int i = 0; i < 8; i++) {
                c[2 * i] = "fff" + (i + 1);
                c[2 * i + 1] = LEGACY + i;
            }
            l.add(service(sig("fff0"), c));
            return l;
        }
        Object[] e = new Object[24];
        for (int i = 0; i < 12; i++) {
            e[2 * i] = UUID.fromString(String.format("a3c875%02x", i + 1) + EDD);
            e[2 * i + 1] = CAPS + i;
        }
        l.add(service(UUID.fromString("a3c87500" + EDD), e));
        l.add(service(sig("ee00"), "ee01", IBK_SLOT, "ee02", IBK_INTERVAL, "ee03", IBK_TX, "ee04", IBK_CAL,
                "ee05", IBK_FRAME, "ee06", IBK_EXTRA));
        l.add(service(sig("ff00"), "ff01", NAME, "ff02", FF02, "ff03", PERIOD, "ff04", WINDOW, "ff05", UPDATE,
                "ff06", ACT_HOUR, "ff07", ON_HOUR, "ff08", OFF_HOUR));
        if (card) l.add(service(sig("fb00"), "fb01", STATIC));
        return l;
    }

    private static boolean guarded(int role) {
        return role >= ACTIVE_SLOT && role != LOCK && role != UNLOCK && role != UPDATE && role < LEGACY;
    }

    /** Answers a read: sets the characteristic's value, returns the GATT status. */
    synchronized int read(BluetoothGattCharacteristic ch) {
        Integer role = roles.get(ch.getUuid());
        if (role == null) return BluetoothGatt.GATT_FAILURE;
        if (lockState == 0 && guarded(role)) return BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
        String v;
        switch (role) {
            case DEV_NAME: case NAME: v = ascii(name); break;
            case APPEARANCE: v = "0002"; break;
            case PPCP: v = "100020000000c800"; break;
            case MANUF: v = ascii(manufacturer); break;
            case SERIAL: v = ascii(serial); break;
            case HARDWARE: v = ascii(hardware); break;
            case FIRMWARE: v = ascii(firmware); break;
            case CAPS: v = "00040103000f" + supportedTx(); break;
            case ACTIVE_SLOT: v = "0" + eddActive; break;
            case INTERVAL: v = eddInterval[eddActive]; break;
            case RADIO_TX: v = eddRadioTx[eddActive]; break;
            case ADV_TX: v = advTx(eddActive); break;
            case LOCK: v = "0" + lockState; break;
            case UNLOCK:
                challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                v = hexOf(challenge);
                break;
            case PUBLIC_KEY: v = eid[eddActive] == null ? "" : eid[eddActive][1]; break;
            case EID_KEY: v = eid[eddActive] == null ? "" : hexOf(aes(hex(key), hex(eid[eddActive][0]), Cipher.ENCRYPT_MODE)); break;
            case SLOT_DATA: v = slotData(eddActive); break;
            case REMAIN: v = connPeriod.equals("ffffff") && connWindow.equals("ffffff") ? "00" : "01"; break;
            case IBK_SLOT: v = "0" + ibkActive; break;
            case IBK_INTERVAL: v = ibkInterval[ibkActive]; break;
            case IBK_TX: v = ibkTx[ibkActive]; break;
            case IBK_CAL: v = ibkCal[ibkActive]; break;
            case IBK_FRAME: v = ibkFrame[ibkActive]; break;
            case IBK_EXTRA: v = ibkExtra[ibkActive]; break;
            case FF02: v = ff02; break;
            case PERIOD: v = connPeriod; break;
            case WINDOW: v = connWindow; break;
            case ACT_HOUR: v = actHour; break;
            case ON_HOUR: v = onHour; break;
            case OFF_HOUR: v = offHour; break;
            case STATIC: v = staticMode; break;
            default: v = "00";
        }
        ch.setValue(hex(v));
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Applies a write; returns the GATT status. */
    synchronized int write(BluetoothGattCharacteristic ch, byte[] value) {
        Integer role = roles.get(ch.getUuid());
        if (role == null || value == null) return BluetoothGatt.GATT_FAILURE;
        if (lockState == 0 && (guarded(role) || role == LOCK)) return BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
        String v = hexOf(value);
        int n = value.length;
        int bad = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        switch (role) {
            case ACTIVE_SLOT: if (n != 1 || value[0] < 0 || value[0] > 3) return bad; eddActive = value[0]; break;
            case INTERVAL: if (n != 2) return bad; eddInterval[eddActive] = v; break;
            case RADIO_TX: if (n != 1) return bad; eddRadioTx[eddActive] = nearestTx(value[0]); break;
            case ADV_TX:
                if (n != 1) return bad;
                eddAdvTx[eddActive] = v;
                String s = eddSlots[eddActive];
                if (s.length() > 2 && !s.startsWith("30") && !s.startsWith("20")) eddSlots[eddActive] = s.substring(0, 2) + v + s.substring(4);
                break;
            case LOCK:
                if (n == 17 && value[0] == 0) {
                    key = hexOf(aes(hex(key), Arrays.copyOfRange(value, 1, 17), Cipher.DECRYPT_MODE));
                    lockState = 0;
                } else if (n == 1 && value[0] >= 0 && value[0] <= 2) {
                    lockState = value[0];
                } else return bad;
                break;
            case UNLOCK:
                if (n != 16) return bad;
                if (lockState == 0 && challenge != null
                        && Arrays.equals(value, aes(hex(key), challenge, Cipher.ENCRYPT_MODE))) lockState = 1;
                challenge = null;
                break;
            case SLOT_DATA: {
                int st = writeSlot(eddActive, value);
                if (st != BluetoothGatt.GATT_SUCCESS) return st;
                break;
            }
            case RESET: if (n == 1 && value[0] == 0x0b) copyConfig(factory, this); break;
            case REMAIN:
                if (n != 1) return bad;
                connPeriod = connWindow = value[0] == 0 ? "ffffff" : "000000";
                break;
            case IBK_SLOT: if (n != 1 || value[0] < 0 || value[0] > 1) return bad; ibkActive = value[0]; break;
            case IBK_INTERVAL: if (n != 2) return bad; ibkInterval[ibkActive] = v; break;
            case IBK_TX: if (n != 1) return bad; ibkTx[ibkActive] = v; break;
            case IBK_CAL: if (n != 1) return bad; ibkCal[ibkActive] = v; break;
            case IBK_FRAME: if (n != 20 && !(n == 1 && value[0] == 0)) return bad; ibkFrame[ibkActive] = v; break;
            case IBK_EXTRA: if (n != 1) return bad; ibkExtra[ibkActive] = v; break;
            case NAME: if (n == 0 || n > 20) return bad; name = new String(value); break;
            case FF02: ff02 = v; break;
            case PERIOD: if (n != 3) return bad; connPeriod = v; break;
            case WINDOW: if (n != 3) return bad; connWindow = v; break;
            case ACT_HOUR: if (n != 2) return bad; actHour = v; break;
            case ON_HOUR: if (n != 1) return bad; onHour = v; break;
            case OFF_HOUR: if (n != 1) return bad; offHour = v; break;
            case STATIC: if (n != 1) return bad; staticMode = v; break;
            case UPDATE: case LEGACY_UPDATE:
                if (n != 1) return bad;
                dfuMode = dfuTarget != null ? dfuTarget : firmware.contains("EDSTEID52") ? "nrf52v3" : "nrf51";
                break;
            default: return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        writes.add(ch.getUuid().toString().substring(0, 8) + "=" + v);
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** ADV slot data write per the Eddystone GATT rules: frame type + data, 00 alone = off. */
    private int writeSlot(int i, byte[] value) {
        String v = hexOf(value);
        int n = value.length;
        if (n == 0 || (n == 1 && value[0] == 0)) {
            eddAdvTx[i] = advTx(i);
            eddSlots[i] = "";
            eid[i] = null;
        } else if (value[0] == 0x00 && n >= 17) {
            eddSlots[i] = "00" + advTx(i) + v.substring(2, 34);
        } else if (value[0] == 0x10 && n >= 2 && n <= 19) {
            eddSlots[i] = "10" + advTx(i) + v.substring(2);
        } else if (value[0] == 0x20 && n == 1) {
            eddAdvTx[i] = advTx(i);
            eddSlots[i] = "20";
        } else if (value[0] == 0x30 && (n == 34 || n == 18)) {
            eddAdvTx[i] = advTx(i);
            int exp = value[n - 1];
            if (exp < 0 || exp > 15) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            try {
                if (n == 18) {
                    eid[i] = new String[]{hexOf(aes(hex(key), Arrays.copyOfRange(value, 1, 17), Cipher.DECRYPT_MODE)), "", "" + exp};
                } else {
                    eid[i] = keyExchange(Arrays.copyOfRange(value, 1, 33), exp);
                }
            } catch (Exception e) {
                return BluetoothGatt.GATT_FAILURE;
            }
            eddSlots[i] = "30";
        } else {
            return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private String advTx(int i) {
        String s = eddSlots[i];
        return s.length() >= 4 && (s.startsWith("00") || s.startsWith("10")) ? s.substring(2, 4) : eddAdvTx[i];
    }

    /** The slot as read now: TLM and EID frames are computed from uptime and clock. */
    synchronized String slotData(int i) {
        String s = eddSlots[i];
        long secs = (System.currentTimeMillis() - boot) / 1000;
        if (s.startsWith("20")) {
            // unencrypted TLM: version, battery mV, temperature 8.8, adv count, uptime (0.1 s)
            s = "2000" + "0bb8" + "1700" + String.format("%08x%08x", secs * 10, secs * 10);
        } else if (s.startsWith("30") && eid[i] != null) {
            long clock = clock0 + secs;
            int exp = Integer.parseInt(eid[i][2]);
            s = String.format("30%02x%08x", exp, clock) + hexOf(eid(hex(eid[i][0]), exp, clock));
        }
        eddSlots[i] = s;
        return s;
    }

    private String supportedTx() {
        if (txPowers != null) return txPowers;
        return firmware.contains("EDSTEID52") ? "d8ecf0f4f8fc000304" : "e2ecf0f4f8fc0004";
    }

    /** A TX power the radio supports: the value itself, else the nearest lower one, else the lowest. */
    private String nearestTx(byte want) {
        byte[] t = hex(supportedTx());
        byte best = t[0];
        for (byte b : t) {
            if (b == want) return hexOf(new byte[]{b});
            if (b < want && (b > best || best > want)) best = b;
        }
        return hexOf(new byte[]{best});
    }

    // ---- connection events (from SimulatedGattShadow) ----

    synchronized boolean accept(SimulatedGattShadow gatt) {
        if (dfuMode != null) return false;
        link = gatt;
        eddActive = 0;
        ibkActive = 0;
        return true;
    }

    synchronized void linkLost(SimulatedGattShadow gatt) {
        if (link != gatt) return;
        link = null;
        if (lockState == 1) lockState = 0;
        if (dfuMode != null) advertise();
    }

    /** The beacon goes out of range: the app loses the link. */
    public void leaveRange() {
        SimulatedGattShadow l = link;
        if (l != null) l.dropLink(0);
    }

    /** After an accepted write: an update request reboots the beacon into its bootloader. */
    void afterWrite() {
        SimulatedGattShadow l = link;
        if (dfuMode != null && l != null) l.dropLink(300);
    }

    // ---- Eddystone-EID (per the spec) ----

    private static final String X25519_X509 = "302a300506032b656e032100";

    /** A new X25519 key pair; the identity key is HKDF-SHA256 of the shared secret. */
    private static String[] keyExchange(byte[] servicePub, int exp) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
        byte[] enc = kp.getPublic().getEncoded();
        byte[] beaconPub = Arrays.copyOfRange(enc, enc.length - 32, enc.length);
        KeyAgreement ka = KeyAgreement.getInstance("X25519", "SunEC");
        ka.init(kp.getPrivate());
        ka.doPhase(KeyFactory.getInstance("X25519", "SunEC")
                .generatePublic(new X509EncodedKeySpec(hex(X25519_X509 + hexOf(servicePub)))), true);
        byte[] ik = identityKey(ka.generateSecret(), servicePub, beaconPub);
        return new String[]{hexOf(ik), hexOf(beaconPub), "" + exp};
    }

    /** The identity key either side derives from the X25519 shared secret: HKDF-SHA256, salted with both public keys. */
    public static byte[] identityKey(byte[] shared, byte[] servicePub, byte[] beaconPub) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hex(hexOf(servicePub) + hexOf(beaconPub)), "HmacSHA256"));
        byte[] prk = mac.doFinal(shared);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(new byte[]{1}), 16);
    }

    /** The 8-byte EID for this clock: AES of the time block under the temporary key. */
    public static byte[] eid(byte[] identityKey, int exp, long clock) {
        byte[] tk = new byte[16];
        tk[11] = (byte) 0xff;
        tk[14] = (byte) (clock >> 24);
        tk[15] = (byte) (clock >> 16);
        byte[] temporary = aes(identityKey, tk, Cipher.ENCRYPT_MODE);
        long t = clock & ~((1L << exp) - 1);
        byte[] d = new byte[16];
        d[11] = (byte) exp;
        for (int i = 0; i < 4; i++) d[12 + i] = (byte) (t >> (24 - 8 * i));
        return Arrays.copyOf(aes(temporary, d, Cipher.ENCRYPT_MODE), 8);
    }

    static byte[] aes(byte[] key, byte[] block, int mode) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- hex ----

    static String ad(String type, String data) {
        return String.format("%02x", data.length() / 2 + 1) + type + data;
    }

    public static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(String.format("%02x", (int) c));
        return sb.toString();
    }

    public static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
