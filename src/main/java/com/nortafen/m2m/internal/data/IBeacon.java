package com.nortafen.m2m.internal.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * A beacon's identity is the proximity UUID, major, minor and MAC address. Rssi, txPower and
 * timestamp are per-sighting readings and take no part in equals or hashCode.
 */
public class IBeacon implements Serializable
{
    /**
     * Keep this fixed, because beacons are serialized into the stored M2MSvcConfig file.
     */
    private static final long serialVersionUID = 6177104401823400603L;

    private String proximityUuid;
    private int major;
    private int minor;
    private int rssi;
    private int txPower;
    private String macAddress;
    private long timestamp = -1; // -1 until a sighting time is recorded. NOT part of hashcode or equality.  These are only that which identify the *hardware* beacon.  not runtime data.

    public IBeacon()
    {
        // Major and minor start at -1 rather than 0, so a fresh object never matches a beacon
        // whose major or minor is 0.
        major = -1;
        minor = -1;
    }
    
    /**
     * Makes (shallow) copy from argument.
     * 
     * @param b
     *            IBeacon object from which we should copy.
     */
    public IBeacon(IBeacon b)
    {
        // The UUID is upper-cased so that copies from either source compare equal regardless of
        // case. A null UUID in the source throws here. The sighting timestamp is copied too.
        proximityUuid = b.getProximityUuid().toUpperCase();
        major = b.getMajor();
        minor = b.getMinor();
        txPower = b.getTxPower();
        rssi = b.getRssi();
        macAddress = b.getMacAddress();
        timestamp = b.getTimestamp();
    }

    /**
     * Makes (shallow) copy from RadiusNetworks beacon argument.
     *
     * @param b
     *            RadiusNetworks IBeacon object from which we should copy.
     */
    public IBeacon(com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon b)
    {
        // The UUID is upper-cased and a null UUID throws, as in the copy constructor above. The
        // timestamp stays -1, none recorded.
        proximityUuid = b.getProximityUuid().toUpperCase();
        major = b.getMajor();
        minor = b.getMinor();
        txPower = b.getTxPower();
        rssi = b.getRssi();
        macAddress = b.getMacAddress();
    }

    @Override
    public int hashCode() {
        // A null proximityUuid or macAddress, as after the no-arg constructor, hashes as 0.
        return Objects.hashCode(proximityUuid) ^ major ^ minor ^ Objects.hashCode(macAddress);
    }

    @Override
    public boolean equals(Object that) {
        // The hash check only rejects quickly. XOR collides easily: major 1 with minor 2 hashes
        // the same as major 2 with minor 1. That is why the fields are still compared one by one.
        if(that instanceof IBeacon
                && that.hashCode() == this.hashCode()) {
            IBeacon thatIBeacon = (IBeacon)that;
            return    (thatIBeacon.getMajor() == this.getMajor())
                    && (thatIBeacon.getMinor() == this.getMinor())
                    && Objects.equals(thatIBeacon.getProximityUuid(), this.getProximityUuid())
                    && Objects.equals(thatIBeacon.getMacAddress(), this.getMacAddress());
        } else return false;
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("i.b{")
        		.append(proximityUuid)
        		.append("-")
        		.append(major)
        		.append("-")
        		.append(minor)
        		.append("-")
        		.append(macAddress)
        		.append("}")
        		.toString();
    }

    /**
     * Access proximity uuid field.
     * 
     * @return value of proximity uuid field.
     */
    public String getProximityUuid()
    {
        return proximityUuid;
    }

    /**
     * Sets proximity uuid field.
     * 
     * @param proximityUuid
     *            proximity uuid field.
     */
    public void setProximityUuid(String proximityUuid)
    {
        // Upper-casing here keeps the UUID comparison in equals case-insensitive. A null argument
        // throws.
        this.proximityUuid = proximityUuid.toUpperCase();
    }

    /**
     * Access major field.
     * 
     * @return value of major field.
     */
    public int getMajor()
    {
        return major;
    }

    /**
     * Sets major field.
     * 
     * @param major
     *            major field.
     */
    public void setMajor(int major)
    {
        this.major = major;
    }

    /**
     * Access minor field.
     * 
     * @return value of minor field.
     */
    public int getMinor()
    {
        return minor;
    }

    /**
     * Sets minor field.
     * 
     * @param minor
     *            minor field.
     */
    public void setMinor(int minor)
    {
        this.minor = minor;
    }

    /**
     * Access rssi field.
     * 
     * @return value of rssi field.
     */
    public int getRssi()
    {
        return rssi;
    }

    /**
     * Sets rssi field.
     * 
     * @param rssi
     *            rssi field.
     */
    public void setRssi(int rssi)
    {
        this.rssi = rssi;
    }

    /**
     * Access tx power field.
     * 
     * @return value of tx power field.
     */
    public int getTxPower()
    {
        return txPower;
    }

    /**
     * Sets tx power field.
     * 
     * @param txPower
     *            tx power field.
     */
    public void setTxPower(int txPower)
    {
        this.txPower = txPower;
    }

    /**
     * Access macAddress.
     *
     * @return value of mac address
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Sets macAddress.
     *
     * @param macAddress the macAddress to set
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Access timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Field enum.
     */
    public enum Field {

        proximity_uuid,
        major,
        minor;

        public void apply(String value, IBeacon beacon) {

            // Value check on "null" string.
            if("null".equals(value)) {
                value = null;
            }
            switch(this) {
            case proximity_uuid:
                // Upper-cased as by setProximityUuid; a null value stays null.
                beacon.proximityUuid = value != null ? value.toUpperCase() : null;
                break;
            case major:
                // The value is parsed as a long and then cast, so out-of-range input wraps instead
                // of failing. For example, 4294967297 (2^32 + 1) becomes 1. A "null" value throws
                // NumberFormatException.
                beacon.major = (int)Long.parseLong(value);
                break;
            case minor:
                beacon.minor = (int)Long.parseLong(value);
                break;
            }
        }
    }
}
