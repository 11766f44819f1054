/*
 * Adapts a pair of bridge functions to View.OnAttachStateChangeListener, so attaching a view runs
 * the attach function and detaching it runs the detach function. Both callbacks go through
 * dispatch. dispatch builds the argument list as this listener, then the view, then the extra
 * arguments. In direct mode it calls the function inside the view callback; otherwise it wraps the
 * call in an AttachStateTask and posts it to TaskDispatcher. Any Throwable raised while
 * dispatching is caught and passed to ErrorLogger under the context's name together with the
 * function's name.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.List;

final class AttachStateListener implements View.OnAttachStateChangeListener
{
    private static int charShift = 110;

    private ViewListenerFactory owner;
    private BridgeFunction attachFunction;
    private BridgeFunction detachFunction;
    /**
     * Appended after the listener and view on every dispatch. A null list adds nothing, because
     * copyArgs skips it.
     */
    private List extraArgs;
    // true: call the function on the current thread; false: post it as a task
    private boolean direct;
    /**
     * Package-visible so that AttachStateTask can read them when it runs later.
     */
    final FunctionCallback callback;
    final FunctionContext functionContext;


    AttachStateListener(
            ViewListenerFactory owner,
            BridgeFunction attachFunction,
            BridgeFunction detachFunction,
            List extraArgs,
            boolean direct,
            FunctionCallback callback,
            FunctionContext functionContext)
    {
        this.owner = owner;

        this.attachFunction = attachFunction;
        this.detachFunction = detachFunction;
        this.extraArgs = extraArgs;
        this.direct = direct;
        this.callback = callback;
        this.functionContext = functionContext;
    }

    @Override
    public final void onViewAttachedToWindow(View view)
    {
        dispatch(attachFunction, view);
    }

    @Override
    public final void onViewDetachedFromWindow(View view)
    {
        dispatch(detachFunction, view);
    }

    /**
     * The argument list is built before the branch, so a posted task carries exactly the list a
     * direct call would get. For example, extras [x] give [listener, view, x].
     */
    private void dispatch(BridgeFunction function, View view)
    {
        try
        {
            List args = ViewListenerFactory.concatArgs(this.extraArgs, new Object[]{this, view});
            if (direct)
            {
                function.call(callback, functionContext, args);
            }
            else
            {
                // The function is not called here but when the task's execute runs, so the view
                // callback returns without waiting for it.
                TaskDispatcher.post(new AttachStateTask(this, function, args));
            }

        }
        catch (Throwable e)
        {
            // The message text is decoded only on this failure path, and the failing function's
            // name is appended to it.
            ErrorLogger.log(functionContext.getName(),
                    decodeRotated("",
                            ExpandableListView.getPackedPositionChild(0L) + 6,
                            (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 205, true, Drawable.resolveOpacity(0, 0) + 44)
                            .intern() + function.getName(), e);
        }
    }

    /**
     * Builds length characters. Each source char is moved by offset and then by minus charShift.
     * The array is rotated left by rotation places when rotation is positive, then reversed if
     * reverse is set. For example, shifted chars a,b,c,d with rotation 1 become b,c,d,a, and
     * reversing gives a,d,c,b.
     */
    private static String decodeRotated(String text, int rotation, int offset, boolean reverse, int length)
    {
        char[] chars = text != null ? text.toCharArray() : null;
        String result;
        // The loop index, current char and rotation are static fields of RotateDecoderState, so
        // this lock stops concurrent calls from overwriting each other's loop state.
        synchronized (RotateDecoderState.lock)
        {
            char[] decoded = new char[length];
            RotateDecoderState.index = 0;
            while (RotateDecoderState.index < length)
            {
                RotateDecoderState.current = chars[RotateDecoderState.index];
                decoded[RotateDecoderState.index] = (char) (RotateDecoderState.current + offset);
                // Char arithmetic wraps within 16 bits, so the shift never fails on overflow.
                decoded[RotateDecoderState.index] -= charShift;
                RotateDecoderState.index++;
            }
            if (rotation > 0)
            {
                RotateDecoderState.rotation = rotation;
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                // These two copies perform the rotation: the first rotation chars move to the end,
                // and the rest move to the front.
                System.arraycopy(copy, 0, decoded, length - RotateDecoderState.rotation, RotateDecoderState.rotation);
                System.arraycopy(copy, RotateDecoderState.rotation, decoded, 0, length - RotateDecoderState.rotation);
            }
            if (reverse)
            {
                char[] reversed = new char[length];
                RotateDecoderState.index = 0;
                while (RotateDecoderState.index < length)
                {
                    reversed[RotateDecoderState.index] = decoded[length - RotateDecoderState.index - 1];
                    RotateDecoderState.index++;
                }
                decoded = reversed;
            }
            result = new String(decoded);
        }
        return result;
    }
}
