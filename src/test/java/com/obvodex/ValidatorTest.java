package com.obvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.nfc.Tag;
import android.os.Looper;

import com.obvodex.stubs.StandInTag;
import com.obvodex.stubs.ValidatorServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Validator as an app calls it, with the stand-in tags and the validation server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    /**
     * TIDs of one product's two tags; validating CAP alone asks for the other tag.
     */
    private static final String CAP = "04c1c2c3c4c5c600", CERTIFICATE = "b1b2b3b4080104e0";
    /**
     * Byte offset of the MB in StandInTag.memory: page 0x24 times 4 gives 144.
     */
    private static final int MB = 0x24 * 4;

    private ValidatorServer server;

    /** One run's callbacks. */
    private static class Run implements ValidateListener {
        final List<Integer> progress = new ArrayList<>();
        ValidateResult result;
        Validator.ErrorCode error;
        TagRequest request;
        int ends;

        public void onError(Validator.ErrorCode errorCode) { error = errorCode; ends++; }
        public void onResult(ValidateResult validateResult) { result = validateResult; ends++; }
        public void onProgress(int percent) { progress.add(percent); }
        public void onMoreTagRequest(TagRequest next) { request = next; ends++; }
        public void onLogMessage(String log) {}
    }

    @Before
    public void setUp() throws Exception {
        server = new ValidatorServer("stubs/tags.txt");
        server.start();
        Validator.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Run validate(Object tagOrCode) throws Exception {
        Run run = new Run();
        if (tagOrCode instanceof String) {
            Validator.getInstance().validate((String) tagOrCode, run);
        } else {
            Validator.getInstance().validate((Tag) tagOrCode, run);
        }
        // Polls up to 1000 times 10 ms for the first final callback, idling the main looper each
        // round.
        for (int i = 0; i < 1000 && run.ends == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle lets a second final callback arrive before the assert, which would then
        // fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one final callback", 1, run.ends);
        return run;
    }

    private static StandInTag tag(String tid) throws Exception {
        return new StandInTag(StandInTag.line(tid));
    }

    @Test
    public void genuineTagOfEachChip() throws Exception {
        for (String tid : new String[] {AgentTest.NTAG213, AgentTest.SLIX2, AgentTest.EM4423}) {
            String[] f = StandInTag.line(tid).split("\\s+");
            StandInTag tag = tag(tid);
            Run run = validate(tag.tag);
            assertEquals(100, (int) run.progress.get(run.progress.size() - 1));
            assertTrue(tid, run.result.isValid());
            assertEquals(f[7], run.result.url());
            assertEquals(f[5], run.result.batchnum());
            assertEquals(f[6], run.result.boxNum());
            assertArrayEquals(HexFormat.of().parseHex(f[1]), run.result.aid());
            // The server is fresh, so this first check reports 0 earlier checks and the repeat
            // below reports 1.
            assertEquals(0, run.result.state());

            assertEquals(1, validate(tag.tag).result.state());
            // Each genuine check replaces the tag's MB with a new random value from the server, so
            // it no longer matches tags.txt.
            assertFalse(Arrays.equals(HexFormat.of().parseHex(f[4]), Arrays.copyOfRange(tag.memory, MB, MB + 16)));
        }
    }

    @Test
    public void copiedTagAndWrongCaAreNotGenuine() throws Exception {
        StandInTag tag = tag(AgentTest.NTAG213);
        byte[] before = Arrays.copyOfRange(tag.memory, MB, MB + 16);
        assertTrue(validate(tag.tag).result.isValid());
        // Puts back the MB from before the check, as a copy made then would hold; the server's
        // stored MB has moved on, so the copy is refused.
        System.arraycopy(before, 0, tag.memory, MB, 16);
        assertFalse(validate(tag.tag).result.isValid());

        StandInTag fake = tag(AgentTest.SLIX2);
        // Flips one bit of the CA at page 0x14, so the CA sent no longer matches the server's.
        fake.memory[0x14 * 4] ^= 1;
        assertFalse(validate(fake.tag).result.isValid());
    }

    @Test
    public void errors() throws Exception {
        String line = StandInTag.line(AgentTest.NTAG213);
        // A TID that is in no line of tags.txt.
        assertEquals(Validator.ErrorCode.ERROR_UNKNOWN_TAG,
                validate(new StandInTag(line.replace(AgentTest.NTAG213, "04ffffffffffff00")).tag).error);
        assertEquals(Validator.ErrorCode.ERROR_AUTH, validate(new StandInTag(line.replace("11223344", "44332211")).tag).error);

        StandInTag plain = tag(AgentTest.NTAG213);
        // A well-formed URI record with prefix 0x04 and payload a.com plus a 0 byte (7 bytes, 11
        // with the record head); it carries no AID.
        byte[] ndef = {0x03, 0x0b, (byte) 0xD1, 0x01, 0x07, 0x55, 0x04, 'a', '.', 'c', 'o', 'm', 0, (byte) 0xFE};
        System.arraycopy(ndef, 0, plain.memory, 4 * 4, ndef.length);
        assertEquals(Validator.ErrorCode.ERROR_AID_INVALID, validate(plain.tag).error);

        // A null tag is reported through onError, not thrown.
        assertEquals(Validator.ErrorCode.ERROR_TAG_INVALID, validate((Tag) null).error);

        server.stop();
        assertEquals(Validator.ErrorCode.ERROR_CONNECT_TO_VALIDATOR, validate(tag(AgentTest.NTAG213).tag).error);
        // Starts a new server so that tearDown has one to stop.
        setUp();
    }

    @Test
    public void ndefOf128BytesOrMore() throws Exception {
        for (String tid : new String[] {AgentTest.NTAG213, AgentTest.SLIX2}) {
            String aid = StandInTag.line(tid).split("\\s+")[1];
            StandInTag tag = tag(tid);
            // 13 + 22 + 100 = 135 characters, a 143-byte TLV; the AID read back must still equal
            // the line's 16 bytes.
            tag.writeUri("d156000139://" + aid.substring(10) + "/".repeat(100));
            assertArrayEquals(tid, HexFormat.of().parseHex(aid), validate(tag.tag).result.aid());
        }
    }

    @Test
    public void printedCodes() throws Exception {
        // QR-1001 is in the qr column; the server answers /va with code=1 and the line's url.
        Run run = validate("QR-1001");
        assertTrue(run.result.isValid());
        assertEquals("https://validator.example/p/1001", run.result.url());
        assertFalse(validate("QR-0000").result.isValid());

        // An empty code fails before any progress is reported.
        run = validate("");
        assertEquals(Validator.ErrorCode.ERROR_QR_INVALID, run.error);
        assertTrue(run.progress.isEmpty());
    }

    @Test
    public void appSignatureIsFnv1aOfThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), "hello".getBytes(StandardCharsets.US_ASCII));
        // Points the package's APK path at a temp file holding the five bytes of hello.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.publicSourceDir = apk.getPath();
        // The 64-bit FNV-1a hash of those five bytes, as 16 hex digits.
        assertEquals("a430d84680aabd0b", Validator.getInstance().getAppSignature());
    }

    @Test
    public void capThenCertificate() throws Exception {
        Run cap = validate(tag(CAP).tag);
        assertNull(cap.result);
        // The CAP run ends with a request naming tag 'C' and the certificate URL, not with a
        // result.
        assertEquals('C', cap.request.tagId());
        assertEquals("https://validator.example/cert/77", cap.request.curl());

        Run certificate = validate(tag(CERTIFICATE).tag);
        // Held after the request, the certificate tag finishes the pair with one result.
        assertEquals(1, certificate.result.code());
        assertEquals("https://validator.example/p/1007c", certificate.result.url());
    }

    @Test
    public void capThenSkipOrCancel() throws Exception {
        StandInTag tag = tag(CAP);
        Run cap = validate(tag.tag);
        // skip() delivers the CAP's own result to the same listener, and the test reads it with no
        // idle in between.
        cap.request.skip();
        assertEquals("https://validator.example/p/1007", cap.result.url());

        // cancel() drops the pending pair, so the next tag is checked alone.
        validate(tag.tag).request.cancel();
        Run single = validate(tag(AgentTest.NTAG213).tag);
        assertEquals("https://validator.example/p/1001", single.result.url());
    }

    @Test
    public void capThenAnotherProduct() throws Exception {
        validate(tag(CAP).tag);
        // A tag of another product is refused while the pair is pending.
        assertEquals(Validator.ErrorCode.ERROR_NOT_SAME_GROUP, validate(tag(AgentTest.NTAG213).tag).error);
    }
}
