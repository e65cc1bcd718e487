// Stand-in for DSBridge's CompletionHandler (no registry serves DSBridge for Android): hands an async answer back to the page.
package wendu.dsbridge;

/**
 * Real DSBridge also declares complete() and setProgressData().
 */
public interface CompletionHandler<T> {
    void complete(T retValue);
}
