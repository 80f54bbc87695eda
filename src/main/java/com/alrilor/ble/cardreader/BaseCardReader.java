package com.alrilor.ble.cardreader;

/**
 * A contactless card reader: powers the card on and off, exchanges APDUs with it and reports
 * whether a card is present. Results are longs, 0 meaning success, as DcCardReader defines them.
 */
public abstract class BaseCardReader {

    /**
     * The card's ATS from the last successful power on, or null before any.
     */
    protected byte[] arrATS = null;

    public abstract long OpenDevice();

    public abstract long CloseDevice();

    /**
     * @return the reply length including SW1 SW2 when above 0, otherwise an error code
     */
    public abstract long SendApdu(byte[] apduCmd, byte[] revApdu, byte[] swApdu);

    public abstract byte[] GetCardATS();

    public abstract long GetDeviceState();
}
