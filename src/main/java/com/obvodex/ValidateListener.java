/*
 * Callbacks through which a validation run reports its error or result, its progress and log text,
 * and asks the app for a group's next tag through TagRequest.
 */
package com.obvodex;

public interface ValidateListener {
    public interface TagRequest  {
        char tagId();
        void skip();
        void cancel();

        String curl();
    }

    void onError(Validator.ErrorCode errorCode);
    void onResult(ValidateResult result);
    void onProgress(int percent);
    void onMoreTagRequest(TagRequest request);
    void onLogMessage(String log);
}
