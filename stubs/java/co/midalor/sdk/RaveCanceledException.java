package co.midalor.sdk;

/** Stand-in for the co.midalor SDK's RaveCanceledException (the SDK is not in this build). */
public class RaveCanceledException extends RaveException
{
    public RaveCanceledException(String message) {
        super(message);
    }
}
