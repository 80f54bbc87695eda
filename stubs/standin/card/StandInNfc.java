// Stand-in for the phone's NFC tag service: hands out real android.nfc.Tag objects (IsoDep and
// NfcA) whose IsoDep talks to a StandInEidCard, through ShadowStandInIsoDep under Robolectric.
package standin.card;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInNfc {
    private static final Map<String, StandInEidCard> CARDS = new ConcurrentHashMap<>();
    private static final Set<String> LOST = ConcurrentHashMap.newKeySet();
    private static final AtomicLong NEXT_ID = new AtomicLong(0x04000000000001L);

    private StandInNfc() {
    }

    /** A Tag offering IsoDep and NfcA; IsoDep.get(tag) then talks to the given card. */
    public static Tag tagFor(StandInEidCard card) {
        byte[] id = BigInteger.valueOf(NEXT_ID.getAndIncrement()).toByteArray();
        CARDS.put(new BigInteger(1, id).toString(16), card);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[0]);
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA, isoDep}, 0L);
    }

    /** The card behind a tag made by tagFor, or null. */
    static StandInEidCard cardOf(Tag tag) {
        return tag == null ? null : CARDS.get(key(tag));
    }

    /** The card leaves the phone's field: connecting to its tag then fails as with a lost tag. */
    public static void takeAway(Tag tag) {
        LOST.add(key(tag));
    }

    static boolean lost(Tag tag) {
        return tag != null && LOST.contains(key(tag));
    }

    private static String key(Tag tag) {
        return new BigInteger(1, tag.getId()).toString(16);
    }
}
