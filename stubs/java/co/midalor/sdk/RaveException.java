package co.midalor.sdk;

/** Stand-in for the co.midalor SDK's RaveException (the SDK is not in this build). */
public class RaveException extends Exception
{
    public RaveException(String message) {
        super(message);
    }

    public RaveException(Throwable cause) {
        super(cause);
    }
}
