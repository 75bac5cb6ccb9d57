/*
 * Holds a mobile network's numeric MCC and MNC with its name, brand, country and cc; all six are
 * final and set once by the constructor.
 */
package tv.fenlebex.library.managers.device.api;

/**
 * The mobile operator the device is on, looked up by its MCC and MNC.
 */
public class MobileNetworkInfo {
    /**
     * Kept as int, so leading zeros of the code are lost; e.g. an MNC written 01 is stored as 1.
     */
    private final int mcc;
    private final int mnc;
    private final String name;
    private final String brand;
    private final String country;
    private final String cc;

    public MobileNetworkInfo(int mcc, int mnc, String name, String brand, String country, String cc) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.name = name;
        this.brand = brand;
        this.country = country;
        this.cc = cc;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public String getName() {
        return name;
    }

    public String getBrand() {
        return brand;
    }

    public String getCountry() {
        return country;
    }

    public String getCc() {
        return cc;
    }

    @Override
    public String toString() {
        // Prints all six fields; a null string shows as the word null.
        return "MobileNetworkInfo [mcc=" + mcc + ", mnc=" + mnc + ", name=" + name + ", brand=" + brand
                + ", country=" + country + ", cc=" + cc + "]";
    }
}
