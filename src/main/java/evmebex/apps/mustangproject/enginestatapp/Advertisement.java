package evmebex.apps.mustangproject.enginestatapp;

/**
 * One received advert: the sender's Bluetooth address and the raw advert bytes, a run of
 * length/type/data AD structures.
 */
public class Advertisement {
    public String Address;
    public byte[] Data;

    public Advertisement (String Address, byte[] Data) {
        this.Address = Address;
        this.Data = Data;
    }
}
