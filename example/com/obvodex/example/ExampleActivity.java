/*
 * Wires the library's NFC foreground dispatch to the activity's lifecycle. Each tag intent, and
 * each code given to validate(String), goes to the Validator singleton with the activity as
 * listener. Validator is set up in onCreate, before any tag can arrive, and dispatch runs only
 * between onResume and onPause. The three callbacks that end a run also bump ends, which
 * RunExample polls.
 */
package com.obvodex.example;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.obvodex.NAFNfc;
import com.obvodex.ValidateListener;
import com.obvodex.ValidateResult;
import com.obvodex.Validator;

/** What an app does with the library: checks each tag held to the phone and each printed code, and prints what it hears. */
public class ExampleActivity extends Activity implements ValidateListener {

    private final NAFNfc nfc = new NAFNfc();

    /** Runs ended so far (a result, an error or a request for the next tag). */
    public int ends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Validator.getInstance().init(getApplicationContext());
        // init returns false without the NFC feature (see NAFNfcTest); the activity stays up, so
        // printed codes can still be checked.
        if (!nfc.init(this)) {
            System.out.println("NFC is not available");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfc.enableForegroundDispatch();
    }

    @Override
    protected void onPause() {
        nfc.disableForegroundDispatch();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With no EXTRA_TAG this is null, which Validator answers through onError with
        // ERROR_TAG_INVALID rather than by throwing.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // An exception thrown here ends no run, so ends stays put and a caller waiting on it times
        // out.
        try {
            Validator.getInstance().validate(tag, this);
        } catch (Exception e) {
            System.out.println("validate failed: " + e);
        }
    }

    /** A printed code, as typed or scanned. */
    public void validate(String code) {
        try {
            Validator.getInstance().validate(code, this);
        } catch (Exception e) {
            System.out.println("validate failed: " + e);
        }
    }

    @Override
    public void onProgress(int percent) {
        System.out.println("  progress " + percent + "%");
    }

    @Override
    public void onLogMessage(String log) {
        System.out.println("  log " + log);
    }

    @Override
    public void onResult(ValidateResult result) {
        ends++;
        // state() counts earlier checks of the tag, so a first check prints 0 and the next prints
        // 1.
        System.out.println("  result: " + (result.isValid() ? "genuine" : "NOT genuine") + ", code " + result.code()
                + ", url " + result.url() + ", batch " + result.batchnum() + ", box " + result.boxNum()
                + ", checked before " + result.state() + " times");
    }

    @Override
    public void onError(Validator.ErrorCode errorCode) {
        ends++;
        System.out.println("  error: " + errorCode);
    }

    @Override
    public void onMoreTagRequest(TagRequest request) {
        ends++;
        // The request is left pending, so the next tag held is checked as this product's second
        // tag.
        System.out.println("  hold the product's other tag ('" + request.tagId() + "') to the phone; certificate "
                + request.curl());
    }
}
