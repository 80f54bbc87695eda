// Stand-in for the NFC tag service behind IsoDep (a device) under Robolectric: a tag made by
// StandInNfc.tagFor passes transceive to its StandInEidCard, and connect fails once the card is
// taken away; other tags keep ShadowIsoDep's behaviour. Registered through robolectric.properties
// (shadows=standin.card.ShadowStandInIsoDep).
package standin.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {
    private Tag tag;

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (StandInNfc.lost(tag)) {
            throw new TagLostException();
        }
        super.connect();
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        StandInEidCard card = StandInNfc.cardOf(tag);
        if (card == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return card.transmit(data);
    }
}
