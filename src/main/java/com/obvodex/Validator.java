/*
 * Runs validations from one shared instance that drives a native library. validate() checks an NFC
 * tag's NDEF data or a scanned code, prepares the native validator, then starts a background task
 * that calls step(i) once per native step. Progress returns on the main thread through
 * setProgress, and at 100 percent done() turns the native state into one listener callback: an
 * error, a result, a group result, or a request for the group's next tag. _task, _listener and
 * _agent hold the state of one run; a non-null _task blocks a second run, and done() clears all
 * three.
 */
package com.obvodex;

import android.content.Context;
import android.nfc.Tag;
import android.os.AsyncTask;

public class Validator {

    static {
        // The static block comes before the _validator field, so the library is loaded before the
        // single instance is built and before any native method is called.
        System.loadLibrary("validator");
    }

    public static Validator getInstance() {
        return _validator;
    }

    /**
     * The constructor is private, so every caller shares this instance and its one set of run
     * state.
     */
    private static Validator _validator = new Validator();

    /**
     * errorCode() maps native numbers to many of these values, while ERROR_VALIDATING,
     * ERROR_TAG_INVALID, ERROR_TAG_NOT_SUPPORTED, ERROR_NDEF_INVALID, ERROR_AID_INVALID,
     * ERROR_INITIALIZATION, ERROR_QR_INVALID and ERROR_NOT_SAME_GROUP are raised directly by
     * validate() and done().
     */
    public enum ErrorCode {
        ERROR_UNKNOWN,
        ERROR_SUCCESS,

        ERROR_VALIDATING,
        ERROR_UNKNOWN_TAG,
        ERROR_NOT_INITIALIZED,
        ERROR_UPDATE_TAG,
        ERROR_HTTP_M1R,
        ERROR_HTTP_CAR,
        ERROR_HTTP_VUR,
        ERROR_HTTP_CMR,
        ERROR_SERVER_NOT_UPDATE,
        ERROR_PARSE_M1R,
        ERROR_PARSE_CAR,
        ERROR_PARSE_VUR,
        ERROR_PARSE_CMR,
        ERROR_AUTH,
        ERROR_HTTP_VAR,
        ERROR_PARSE_VAR,
        ERROR_NOT_SAME_GROUP,
        ERROR_INITIALIZATION,
        ERROR_AID_INVALID,
        ERROR_NDEF_INVALID,
        ERROR_QR_INVALID,

        ERROR_TAG_NOT_SUPPORTED,
        ERROR_TAG_INVALID,

        ERROR_NULL_AID,
        ERROR_NULL_CA,
        ERROR_NULL_FLAG,
        ERROR_NULL_MB,
        ERROR_NULL_TID,

        ERROR_CONNECT_TO_MOBILE,
        ERROR_CONNECT_TO_VALIDATOR,


        ERROR_M1_NETWORK_BROKEN,
        ERROR_CA_NETWORK_BROKEN,
        ERROR_VERIFY_NETWORK_BROKEN,
        ERROR_CONFIRM_NETWORK_BROKEN,
        ERROR_VA_NETWORK_BROKEN,
    };

    /**
     * Runs the native steps off the main thread and turns each step's outcome into a percent;
     * AsyncTask runs onProgressUpdate on the main thread, which forwards the percent and calls
     * done() at 100.
     */
    private class ValidateTask extends AsyncTask<Void, Integer, Void> {
        private int stepCount = 0;

        public ValidateTask(int stepCount) {
            this.stepCount = stepCount;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // stepCount must be at least 1, because this integer division throws
            // ArithmeticException on zero. With 3 steps the factor is 33, so progress goes 0, 33,
            // 66 and then 100, since the last step is forced to 100 rather than 99.
            int stepFactor = 100 / stepCount;
            int percent = 0;
            publishProgress(percent);
            for (int i = 0; i < stepCount; ++i) {
                // Before the last step, percent stays below 100 because k times floor(100/n) is
                // less than 100 for k < n. So 100 is published exactly once, and done() runs once
                // per run.
                if (percent >= 100) {
                    break;
                }
                // A false step ends the run early by jumping to 100, so done() still fires and
                // reads the native error state. With 4 steps and a failure at step 1, the task
                // publishes 0, 25, 100, and step 2 never runs.
                if (!Validator.getInstance().step(i)) {
                    percent = 100;
                } else {
                    percent = i == stepCount - 1 ? 100 : percent + stepFactor;
                }
                publishProgress(percent);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            int percent = params[0];
            Validator.getInstance().setProgress(percent);
            // done() runs on the main thread only after the listener has already received the 100
            // through setProgress.
            if (percent >= 100) {
                Validator.getInstance().done();
            }
        }
    }


    /**
     * Asks the app for the group's next tag. skip() reports the first tag's result alone.
     */
    private class TagRequest implements ValidateListener.TagRequest {
        /**
         * Holds the listener and result captured when done() hands out this request. done() then
         * clears Validator's own listener, so skip() can report only through this copy.
         */
        private ValidateListener listener;
        private ValidateResult result;

        public TagRequest(ValidateListener listener, ValidateResult result) {
            this.listener = listener;
            this.result = result;
        }

        @Override
        public char tagId() {
            return Validator.getInstance().nextTagId();
        }

        @Override
        public void skip() {
            // The native group is reset before onResult is called, so any work the listener starts
            // inside the callback comes after the reset.
            Validator.getInstance().resetGroup();
            listener.onResult(result);
        }

        @Override
        public void cancel() {
            // Ends the group with no callback at all, and the stored result is dropped.
            Validator.getInstance().resetGroup();
        }

        @Override
        public String curl() {
            return Validator.getInstance().certificateUrl();
        }
    }


    /**
     * Stores the context and prepares the config and location helpers, and only then runs the
     * native initialize.
     */
    public void init(Context context) {
        _context = context;
        ConfigHelper.getInstance().init(context);
        AndroidGPS.init(context);
        initialize();
    }

    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            String hv = Integer.toHexString(src[i] & 0xFF);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Each check that fails reports through onError and returns, so a run starts only when the
     * tag, its NDEF frame and its AID all pass. A null listener throws instead, because onError
     * cannot be called on it.
     */
    public void validate(Tag tag, ValidateListener listener) throws Exception {
        if (listener == null) {
            throw new InvalidArgumentException("Parameter Error, tag or listener cannot be null");
        }
        if (tag == null) {
            listener.onError(ErrorCode.ERROR_TAG_INVALID);
            return;
        }
        // _task is non-null from the start of a run until done() clears it, so a second call made
        // during a run is refused.
        if (_task != null) {
            listener.onError(ErrorCode.ERROR_VALIDATING);
            return;
        }
        // Every rejection from here on closes the agent before reporting, so a rejected tag is not
        // left open.
        NAFAgent agent = NAFAgentFactory.createAgent(tag);
        if (agent == null || !agent.isValid()) {
            listener.onError(ErrorCode.ERROR_TAG_NOT_SUPPORTED);
            return;
        }
        byte[] ndef = agent.readNDEF();
        // Expects a TLV frame: type byte 0x03, then a length byte, then the body, then 0xFE last.
        // A length byte of 20 means 23 bytes in all; the length byte is unsigned.
        if (ndef ==null || ndef.length < 3 || (ndef[1] & 0xff) + 3 != ndef.length || ndef[0] != 0x03 || ndef[ndef.length - 1] != (byte) 0xFE) {
            agent.close();
            listener.onError(ErrorCode.ERROR_NDEF_INVALID);
            return;
        }
        // Scan the NDEF message for the URI record whose payload carries the AID
        boolean parseSuccess = false;
        // The bound keeps i + 14, the last of the 15 signature bytes compared below, inside the
        // array.
        for (int i = 0; i < ndef.length - 14; ++i) {
            if (ndef[i + 0] != 0x55 || ndef[i + 1] != 0x00 || ndef[i + 2] != 0x64 || ndef[i + 3] != 0x31 ||
                    ndef[i + 4] != 0x35 || ndef[i + 5] != 0x36 || ndef[i + 6] != 0x30 || ndef[i + 7] != 0x30 ||
                    ndef[i + 8] != 0x30 || ndef[i + 9] != 0x31 ||
                    (ndef[i + 10] != 0x33 && ndef[i + 10] != 0x38) || ndef[i + 11] != 0x39 || ndef[i + 12] != 0x3a  ||
                    ndef[i + 13] != 0x2f || ndef[i + 14] != 0x2f) {
                continue;
            }
            // The byte just before the match is read as a length, so a match at index 0 has no
            // such byte and is passed over.
            if (i < 1) {
                continue;
            }
            // The AID length is the preceding byte minus one, and the copy starts two bytes into
            // the match. For example, a preceding byte of 0x20 gives 31 bytes copied from i + 2.
            int aidLength = (ndef[i - 1] & 0xff) - 1;
            // Rejects a length that would run past the end of the array; a length equal to the
            // bytes left from i + 2 is still allowed. A bad length moves the scan on to the next
            // position rather than failing the run.
            if (aidLength < 0 || aidLength > ndef.length - (i + 2)) {
                continue;
            }
            byte[] aid = new byte[aidLength];
            System.arraycopy(ndef, i + 2, aid, 0, aidLength);
            agent.writeAID(AID.parse(aid));
            // Only the first valid match is used.
            parseSuccess = true;
            break;
        }
        if (!parseSuccess) {
            agent.close();
            listener.onError(ErrorCode.ERROR_AID_INVALID);
            return;
        }
        // Both are stored before initTagValidator, so from here on the agent-backed read and write
        // methods and log() reach this tag and listener. If init fails, close() releases the
        // agent.
        _listener = listener;
        _agent = agent;
        if (!initTagValidator()) {
            close();
            listener.onError(ErrorCode.ERROR_INITIALIZATION);
            return;
        }
        // stepCount() is read from the native side only after initialization has succeeded.
        _task = new ValidateTask(stepCount());
        _task.execute();
    }

    /**
     * This path never sets _agent, so its results carry a null AID and the agent-backed methods
     * return their defaults.
     */
    public void validate(String code, ValidateListener listener) throws Exception {
        if (listener == null) {
            throw new InvalidArgumentException("Parameter Error, tag or listener cannot be null");
        }
        if (_task != null) {
            listener.onError(ErrorCode.ERROR_VALIDATING);
            return;
        }
        // A code the native side rejects is reported without storing the listener or starting a
        // task.
        if (!initQrValidator(code)) {
            listener.onError(ErrorCode.ERROR_QR_INVALID);
            return;
        }
        _listener = listener;
        _task = new ValidateTask(stepCount());
        _task.execute();
    }


    /**
     * Does nothing when no agent is open. Nulling _agent makes the later reads return their
     * defaults.
     */
    public void close() {
        if (_agent != null) {
            _agent.close();
            _agent = null;
        }
    }


    /**
     * Each agent-backed accessor returns null, 0 or false when no tag is open, for example after
     * close() or on the scanned-code path.
     */
    public byte[] readTID() {
        return _agent != null ? _agent.readTID() : null;
    }

    public byte[] readAID() {
        return _agent != null ? _agent.readAID() : null;
    }

    public byte[] readCA() {
        return _agent != null ? _agent.readCA() : null;
    }

    public byte[] readEPC() {
        return _agent != null ? _agent.readEPC() : null;
    }

    public byte[] readFlag() {
        return _agent != null ? _agent.readFlag() : null;
    }

    public short readES() {
        return _agent != null ? _agent.readES() : 0;
    }

    public byte[] readMB() {
        return _agent != null ? _agent.readMB() : null;
    }

    public boolean authenticate(byte[] password) {
        return _agent != null ? _agent.authenticate(password) : false;
    }

    public boolean writeFlag(byte[] flag) {
        return _agent != null ? _agent.writeFlag(flag) : false;
    }

    public boolean writeMB(byte[] mb) {
        return _agent != null ? _agent.writeMB(mb) : false;
    }

    /**
     * Branch order matters: a native error wins over a pending group tag, and a pending group tag
     * wins over finishing a group.
     */
    public void done() {
        if (hasError()) {
            if (_listener != null) {
                // A negative lastError is reported as a normal result built from the native state.
                // Zero and above go through errorCode(), so 0 arrives as onError(ERROR_SUCCESS).
                if (lastError() < 0) {
                    _listener.onResult(createResult());
                } else {
                    _listener.onError(errorCode(lastError()));
                }
            }
        } else if (hasMoreTag()) {
            // The first tag of a group: the group stays open for the next tag, skip() or cancel().
            log(nextTagName());
            // createResult() runs here before close() because it reads the AID through the agent;
            // after close(), readAID() returns null.
            if (_listener != null) {
                _listener.onMoreTagRequest(new TagRequest(_listener, createResult()));
            }
            // Everything is cleared except the native group, because this return skips the
            // resetGroup() call at the end.
            _task = null;
            _listener = null;
            close();
            return;
        } else if (hasGroup()) {
            // A false validateGroup() is reported as ERROR_NOT_SAME_GROUP; a true one reports
            // createGroupResult().
            if (!validateGroup()) {
                if (_listener != null) {
                    _listener.onError(ErrorCode.ERROR_NOT_SAME_GROUP);
                }
            } else {
                if (_listener != null) {
                    _listener.onResult(createGroupResult());
                }
            }
        } else {
            if (_listener != null) {
                _listener.onResult(createResult());
            }
        }
        // These resets run after the callback, so a validate() called from inside onResult,
        // onError or onMoreTagRequest is still refused with ERROR_VALIDATING.
        _task = null;
        _listener = null;
        close();
        resetGroup();
    }

    /**
     * Maps native error numbers to ErrorCode, and any number not listed, 1000 included, gives
     * ERROR_UNKNOWN. For example, 553 gives ERROR_CA_NETWORK_BROKEN.
     */
    private ErrorCode errorCode(int code) {
        switch (code) {
            case 0:
                return ErrorCode.ERROR_SUCCESS;
            case 1:
                return ErrorCode.ERROR_NOT_INITIALIZED;
            case 2:
                return ErrorCode.ERROR_UNKNOWN_TAG;
            case 202:
                return ErrorCode.ERROR_UPDATE_TAG;
            case 203:
                return ErrorCode.ERROR_HTTP_M1R;
            case 204:
                return ErrorCode.ERROR_HTTP_CAR;
            case 205:
                return ErrorCode.ERROR_HTTP_VUR;
            case 206:
                return ErrorCode.ERROR_HTTP_CMR;
            case 207:
                return ErrorCode.ERROR_SERVER_NOT_UPDATE;
            case 208:
                return ErrorCode.ERROR_PARSE_M1R;
            case 209:
                return ErrorCode.ERROR_PARSE_CAR;
            case 210:
                return ErrorCode.ERROR_PARSE_VUR;
            case 211:
                return ErrorCode.ERROR_PARSE_CMR;
            case 212:
                return ErrorCode.ERROR_AUTH;

            case 301:
                return ErrorCode.ERROR_HTTP_VAR;
            case 302:
                return ErrorCode.ERROR_PARSE_VAR;


            case 501:
                return ErrorCode.ERROR_NULL_AID;
            case 502:
                return ErrorCode.ERROR_NULL_CA;
            case 503:
                return ErrorCode.ERROR_NULL_FLAG;
            case 504:
                return ErrorCode.ERROR_NULL_MB;
            case 505:
                return ErrorCode.ERROR_NULL_TID;

            case 550:
                return ErrorCode.ERROR_CONNECT_TO_MOBILE;
            case 551:
                return ErrorCode.ERROR_CONNECT_TO_VALIDATOR;


            case 552:
                return ErrorCode.ERROR_M1_NETWORK_BROKEN;
            case 553:
                return ErrorCode.ERROR_CA_NETWORK_BROKEN;
            case 554:
                return ErrorCode.ERROR_VERIFY_NETWORK_BROKEN;
            case 555:
                return ErrorCode.ERROR_CONFIRM_NETWORK_BROKEN;
            case 556:
                return ErrorCode.ERROR_VA_NETWORK_BROKEN;
            case 1000:
                return ErrorCode.ERROR_UNKNOWN;

            default:
                return ErrorCode.ERROR_UNKNOWN;
        }
    }

    /**
     * Builds the result from the native state. The AID is filled only while the agent is still
     * open; otherwise it is null.
     */
    private ValidateResult createResult() {
        ValidateResult result = new ValidateResult(resultCode());
        result.setUrl(this.resultUrl());
        result.setAID(readAID());
        result.setState(this.state());
        result.setGroupId(this.groupId());
        result.setBatchNum(this.batchNum());
        result.setBoxNum(this.boxNum());
        return result;
    }

    /**
     * Only the code and URL are set, so the AID, state, group id, batch and box numbers keep their
     * defaults.
     */
    private ValidateResult createGroupResult() {
        ValidateResult result = new ValidateResult(groupResultCode());
        result.setUrl(this.groupResultUrl());
        return result;
    }

    /**
     * Called from the task on the main thread. Once done() clears _listener, both this method and
     * log() do nothing.
     */
    public void setProgress(int percent) {
        if (_listener != null) {
            _listener.onProgress(percent);
        }
    }

    public String getAppVersion() {
        return ConfigHelper.getInstance().getVersionName();
    }

    public String getDeviceId() {
        return ConfigHelper.getInstance().getDeviceId();
    }

    public String getMobileNumber() {
        return ConfigHelper.getInstance().getMobileNumber();
    }

    public String getFullPackageName() {
        return ConfigHelper.getInstance().getRunningPackagePath();
    }

    public void log(String message) {
        if (_listener != null) {
            _listener.onLogMessage(message);
        }
    }

    /**
     * Returns one fixed display name when the native next tag id is 'P' and another for any other
     * id; done() logs it before asking for the next tag.
     */
    private String nextTagName() {
        if (nextTagId() == 'P') {
            return "瓶盖";
        }
        return "证书";
    }

    /**
     * These are implemented by the library loaded in the static block. step() is public and is
     * called by ValidateTask with indexes 0 to stepCount() - 1.
     */
    private native void initialize();
    public  native boolean step(int index);
    private native boolean hasError();
    private native int lastError();

    private native int resultCode();
    private native String resultUrl();
    private native String groupId();
    private native String batchNum();
    private native String boxNum();
    private native int state();
    private native String certificateUrl();
    private native boolean hasMoreTag();
    private native char nextTagId();
    private native void resetGroup();

    private native boolean validateGroup();
    private native boolean hasGroup();
    private native int groupResultCode();
    private native String groupResultUrl();
    private native boolean initTagValidator();
    private native boolean initQrValidator(String code);
    private native int stepCount();
    private native String signature(String packageName);

    /**
     * Passes the running package path from ConfigHelper to the native signature().
     */
    public String getAppSignature() {
        return signature(this.getFullPackageName());
    }

    /**
     * Per-run state: validate() sets it and done() clears it, and close() also clears the agent.
     */
    private ValidateListener _listener = null;
    private NAFAgent _agent = null;

    private Validator() {
        _addr = "validator.example";
        _port = 6904;
    }

    private String _addr;
    private short _port;

    /**
     * Non-null while a run is in progress; validate() checks it as the busy flag.
     */
    private ValidateTask _task = null;
    private Context _context   = null;
}
