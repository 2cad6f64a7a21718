/*
 * Callback that receives the status code when a login request finishes.
 */
package com.pelvaro.main.pixer;

public interface CallbackOfhttpPost {
    void didFinishedLogin(int status);
}
