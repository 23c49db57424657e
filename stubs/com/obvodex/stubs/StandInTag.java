// Stand-in for an NFC tag (NTAG213, SLIX2 or EM4423) and the phone's NFC service, which exist only on a
// device: builds a real android.nfc.Tag from a line of stubs/tags.txt and answers the chip commands that
// the agents send, from a page memory that a test may change.
package com.obvodex.stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

public class StandInTag extends INfcTag.Default {

    private static final int NFC_A = 1, NFC_V = 5, MIFARE_ULTRALIGHT = 9;

    /** Page memory, 4 bytes a page: NDEF TLV at page 4 (EM4423: 3), CA at page 0x14, MB at page 0x24. */
    public final byte[] memory = new byte[64 * 4];
    public final Tag tag;

    private final int tech, ndefPage;
    private final byte[] password;
    private final byte[] random = new byte[2];

    /** The line of stubs/tags.txt whose first column is tid. */
    public static String line(String tid) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/tags.txt"))) {
            if (line.startsWith(tid + " ")) {
                return line;
            }
        }
        throw new IllegalArgumentException("No tag " + tid + " in stubs/tags.txt");
    }

    /** A tag from a line of stubs/tags.txt: tid aid ca pwd mb ... */
    public StandInTag(String line) {
        String[] f = line.trim().split("\\s+");
        byte[] tid = HexFormat.of().parseHex(f[0]);
        boolean em4423 = tid[0] == 0x16;
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        Bundle ultralight = new Bundle();
        // The platform reports an NTAG213 as plain Ultralight, not Ultralight C.
        ultralight.putBoolean("isulc", false);
        int[] techs;
        Bundle[] extras;
        byte[] id;
        if (tid[0] == 0x04) {
            tech = MIFARE_ULTRALIGHT;
            techs = new int[] {NFC_A, MIFARE_ULTRALIGHT};
            extras = new Bundle[] {nfcA, ultralight};
            id = Arrays.copyOf(tid, 7);
        } else if (em4423) {
            tech = NFC_A;
            techs = new int[] {NFC_A};
            extras = new Bundle[] {nfcA};
            id = Arrays.copyOf(tid, 7);
        } else {
            tech = NFC_V;
            techs = new int[] {NFC_V};
            extras = new Bundle[] {new Bundle()};
            id = tid;
        }
        password = em4423 ? null : HexFormat.of().parseHex(f[3]);

        // NDEF TLV with one URI record "d156000139://" + the AID's bytes 5..15 as hex; EM4423's is 48 bytes.
        StringBuilder uri = new StringBuilder("d156000139://").append(f[1], 10, 32);
        while (em4423 && uri.length() < 40) {
            uri.append('0');
        }
        ndefPage = em4423 ? 3 : 4;
        writeUri(uri.toString());
        System.arraycopy(HexFormat.of().parseHex(f[2]), 0, memory, 0x14 * 4, 16);
        System.arraycopy(HexFormat.of().parseHex(f[4]), 0, memory, 0x24 * 4, 16);

        tag = new Tag(id, techs, extras, 1, 0L, this);
        // Robolectric's shadow makes connect() a flag only: the tag is connected to the agent's tech here.
        tag.setConnectedTechnology(tech);
    }

    /** Writes an NDEF TLV holding one URI record with the given text (no prefix code) at the NDEF page. */
    public void writeUri(String uri) {
        byte[] text = uri.getBytes(StandardCharsets.US_ASCII);
        byte[] ndef = new byte[text.length + 8];
        byte[] head = {0x03, (byte) (text.length + 5), (byte) 0xD1, 0x01, (byte) (text.length + 1), 0x55, 0x00};
        System.arraycopy(head, 0, ndef, 0, head.length);
        System.arraycopy(text, 0, ndef, head.length, text.length);
        ndef[ndef.length - 1] = (byte) 0xFE;
        System.arraycopy(ndef, 0, memory, ndefPage * 4, ndef.length);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        // Always true here. The platform's NFC service answers false once the tag has been
        // replaced by a newer one.
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        byte[] reply = tech == NFC_V ? nfcV(data) : nfcA(data);
        return new TransceiveResult(reply != null ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, reply);
    }

    /** NfcA / Ultralight: 30 read 16 bytes, A2 write a page, 1B password. */
    private byte[] nfcA(byte[] cmd) {
        int at = (cmd[1] & 0xFF) * 4;
        switch (cmd[0]) {
            case 0x30:
                return Arrays.copyOfRange(memory, at, at + 16);
            case (byte) 0xA2:
                System.arraycopy(cmd, 2, memory, at, 4);
                return new byte[] {0x0A};
            case 0x1B:
                return password != null && Arrays.equals(password, Arrays.copyOfRange(cmd, 1, 5)) ? new byte[] {0, 0} : null;
            default:
                return null;
        }
    }

    /** NfcV (flags, command, ...): 23 read blocks, 21 write a block, B2 random, B3 password, 25 select. */
    private byte[] nfcV(byte[] cmd) {
        int at = (cmd[2] & 0xFF) * 4;
        switch (cmd[1]) {
            case 0x23:
                byte[] reply = new byte[1 + ((cmd[3] & 0xFF) + 1) * 4];
                System.arraycopy(memory, at, reply, 1, reply.length - 1);
                return reply;
            case 0x21:
                System.arraycopy(cmd, 3, memory, at, 4);
                return new byte[] {0};
            case (byte) 0xB2:
                new Random().nextBytes(random);
                return new byte[] {0, random[0], random[1]};
            case (byte) 0xB3:
                for (int i = 0; i < 4; i++) {
                    if ((byte) (cmd[4 + i] ^ random[i % 2]) != password[i]) {
                        return new byte[] {0x01, 0x0F};
                    }
                }
                return new byte[] {0};
            case 0x25:
                return new byte[] {0};
            default:
                return null;
        }
    }
}
