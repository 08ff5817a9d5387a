/*
 * Callback interface that receives one key and value pair of strings.
 */
package callback;

public interface PairCallback {
    void onPair(String key, String value);
}
