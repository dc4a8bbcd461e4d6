/*
 * Callback contract with separate hooks for finished POST and GET output.
 */
package elvenia.pash.request;

public interface AsyncResponse {
    void processPostFinish(String output);
    void processGetFinish(String output);
}
