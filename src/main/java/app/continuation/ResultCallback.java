/*
 * Callback interface that receives a single result as an untyped Object.
 */
package app.continuation;

public interface ResultCallback {
    void onResult(Object result);
}
