/*
 * Holds one validation outcome: a code plus an optional URL, AID bytes, state, and group, batch
 * and box strings, filled in through setters after construction.
 */
package com.obvodex;

public class ValidateResult {

    public ValidateResult(int code) {
        _code = code;
    }

    public int code() {
        return _code;
    }

    /**
     * Only a positive code counts as valid, so both the default of -1 and a code of 0 are invalid.
     */
    public boolean isValid() {
        return _code > 0;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String url() {
        return _url;
    }

    public byte[] aid() {
        return _aid;
    }

    /**
     * The array is stored as given and not copied, so a later change made by the caller shows
     * through aid().
     */
    public void setAID(byte[] aid) {
        _aid = aid;
    }

    public int state() {
        return _state;
    }

    public void setState(int state) {
        _state = state;
    }

    public String groupId() {
        return _groupId;
    }

    public void setGroupId(String groupId) {
        _groupId = groupId;
    }

    public String batchnum() {
        return _batchNum;
    }

    public void setBatchNum(String batchNum) {
        _batchNum = batchNum;
    }

    public String boxNum() {
        return _boxNum;
    }

    public void setBoxNum(String boxNum) {
        _boxNum = boxNum;
    }

    /**
     * These are the defaults for any setter that is never called; a group result sets only the
     * code and URL, so it keeps all the rest.
     */
    private int _code = -1;
    private String _url = "";

    private String _groupId = "";
    private String _batchNum = "";
    private String _boxNum = "";
    private int _state  = 0;
    private byte[] _aid = null;
}
