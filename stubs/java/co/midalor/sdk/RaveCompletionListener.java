package co.midalor.sdk;

/** Stand-in for the co.midalor SDK's RaveCompletionListener (the SDK is not in this build). */
public interface RaveCompletionListener
{
    /** exception is null on success. */
    void onComplete(RaveException exception);
}
