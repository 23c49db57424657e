package com.obvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvodex.stubs.StandInTag;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each chip's agent, through NAFAgentFactory, on a stand-in tag. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {

    /**
     * Each is the first column of a tags.txt line; StandInTag treats first byte 0x04 as
     * Ultralight, 0x16 as EM4423 and any other as NfcV.
     */
    static final String NTAG213 = "04a1b2c3d4e5f600", SLIX2 = "a1b2c3d4080104e0", EM4423 = "163c556677889900";

    @Test
    public void ntag213() throws Exception {
        check(NTAG213, NTAG213Agent.class, true);
    }

    @Test
    public void slix2() throws Exception {
        check(SLIX2, SLIXAgent.class, true);
    }

    @Test
    public void em4423HasNoPassword() throws Exception {
        check(EM4423, EM4423Agent.class, false);
    }

    @Test
    public void unknownChipGetsNullAgent() throws Exception {
        // Only the TID changes, so the other columns stay valid and only the chip is unknown.
        StandInTag tag = new StandInTag(StandInTag.line(SLIX2).replace(SLIX2, "0102030405060708"));
        assertSame(NullAgent.getInstance(), NAFAgentFactory.createAgent(tag.tag));
    }

    @Test
    public void aidParsesHexPairsAndCopiesOtherBytes() {
        // After the prefix, hex pairs in either case become bytes and other characters are copied:
        // 0a and 1B give 0a 1b, z and - give 7a 2d, ff gives ff, and the rest is zero up to 16
        // bytes. A lone trailing 1 is copied as 31.
        byte[] aid = AID.parse("d156000139://0a1Bz-ff".getBytes(StandardCharsets.US_ASCII));
        assertEquals("d1560001390a1b7a2dff000000000000", HexFormat.of().formatHex(aid));
        aid = AID.parse("d156000139://0a1".getBytes(StandardCharsets.US_ASCII));
        assertEquals("d1560001390a31000000000000000000", HexFormat.of().formatHex(aid));
    }

    private static void check(String tid, Class<?> type, boolean hasPassword) throws Exception {
        HexFormat hex = HexFormat.of();
        String[] f = StandInTag.line(tid).split("\\s+");
        NAFAgent agent = NAFAgentFactory.createAgent(new StandInTag(StandInTag.line(tid)).tag);
        assertEquals(type, agent.getClass());
        assertTrue(agent.isValid());
        assertArrayEquals(hex.parseHex(tid), agent.readTID());

        byte[] ndef = agent.readNDEF();
        assertEquals(0x03, ndef[0]);
        // A TLV holds type, length, that many bytes, then the FE terminator, so it is 3 bytes
        // longer than its length byte.
        assertEquals(ndef.length, ndef[1] + 3);
        assertEquals((byte) 0xFE, ndef[ndef.length - 1]);
        assertTrue(new String(ndef, StandardCharsets.US_ASCII).contains("d156000139://" + f[1].substring(10)));

        assertArrayEquals(hex.parseHex(f[2]), agent.readCA());
        assertArrayEquals(hex.parseHex(f[4]), agent.readMB());
        byte[] mb = hex.parseHex("0f0e0d0c0b0a09080706050403020100");
        assertTrue(agent.writeMB(mb));
        assertArrayEquals(mb, agent.readMB());

        assertTrue(agent.authenticate(hex.parseHex(f[3])));
        // A wrong key fails on every chip except EM4423, whose agent accepts any key.
        assertEquals(!hasPassword, agent.authenticate(hex.parseHex("00000000")));
        agent.close();
    }
}
