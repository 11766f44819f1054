/*
 * Exposes bridge-callable methods that turn BridgeFunction values into Android listener objects
 * and that install or read listeners on views, media players, broadcast receivers and WebViews.
 * Most listener-creating methods read the function from argument 0 and an extra-argument list
 * after it. They return a listener that calls the function with the listener itself and the event
 * values first, then the extras, as built by concatArgs. Each set method takes a target, a
 * listener and an optional flag: true installs the listener as is, otherwise it is wrapped so
 * every event is posted to TaskDispatcher.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * View listener factory.
 * <p>
 * Wraps bridge functions as the native listener objects of View, MediaPlayer, broadcast receivers and WebView.
 */
public final class ViewListenerFactory extends BaseFunction
{
    /**
     * Static settings read by decodeText and decodeBytes. decodeBytes picks its source by
     * useBytes, then useChars, and subtracts charShift from each table entry it looks up.
     */
    private static long cipherKey = -7671467765221362313L;
    private static boolean useBytes = true;
    private static int charShift = 81;
    private static boolean useChars = true;
    private static char[] charTable = {};

    /**
     * Copies the list at argument 1, when present, into a new list, so later changes to the
     * caller's list do not reach the handler.
     */
    public final BridgeResult createViewHandler(
            FunctionContext functionContext,
            List<Object> args,
            FunctionCallback callback)
    {
        final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
        final List extraArgs = new ArrayList();
        if (args.size() > 1)
        {
            extraArgs.addAll(getArg(args, 1, List.class));
        }
        // The check comes after the extras are read, so a missing function still costs the copy
        // but gives null instead of a handler.
        if (function == null)
        {
            return null;
        }
        return new BridgeHandler(extraArgs, function, callback, functionContext);
    }

    /**
     * Hands the BridgeResult at argument 0 to the shared BridgeRegistry; null is returned as there
     * is no value to report.
     */
    public static Object registerBridge(List<Object> args)
    {
        final BridgeResult result = getArg(args, 0, BridgeResult.class);
        BridgeRegistry.getInstance().register(result);
        return null;
    }

    /**
     * Counterpart of registerBridge, removing the result from the same shared registry.
     */
    public static Object unregisterBridge(List<Object> args)
    {
        final BridgeResult result = getArg(args, 0, BridgeResult.class);
        BridgeRegistry.getInstance().unregister(result);
        return null;
    }

    /**
     * View click listener
     */
    public final Object createClickListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            return new ClickListenerHolder.Listener()
            {
                @Override
                public final void onClick(ClickListenerHolder holder, View view)
                {
                    // The listener passes itself first, then the holder and view, then the extras;
                    // extras [x] give [listener, holder, view, x].
                    function.call(callback, functionContext, concatArgs(extraArgs, new Object[]{this, holder, view}));
                }
            };

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeText("", -TextUtils.indexOf("", '0')).intern(), e);
        }
        return null;
    }

    /**
     * Sets a view's click listener
     */
    public final Object setOnClickListener(List<Object> args)
    {
        View view = getArg(args, 0, View.class);
        ClickListenerHolder.Listener onClickListener = getArg(args, 1, ClickListenerHolder.Listener.class);
        // A true third argument installs the listener as is, so clicks call it synchronously.
        // Otherwise ClickListenerWrapper posts each click as a task.
        if (hasTrueArg(args, 2))
        {
            ViewListenerUtils.setOnClickListener(view, onClickListener);
            return null;
        }

        ViewListenerUtils.setOnClickListener(view, new ClickListenerWrapper(onClickListener));
        return null;
    }

    /**
     * Gets a view's click listener
     */
    public static View.OnClickListener getOnClickListener(List<Object> args)
    {
        return ViewListenerUtils.getOnClickListener(getArg(args, 0, View.class));
    }

    /**
     * View touch listener
     */
    public final Object createTouchListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            return new TouchListenerHolder.Listener()
            {
                @Override
                public final boolean onTouch(TouchListenerHolder holder, View view, MotionEvent event)
                {
                    // The function's result, through toBoolean, becomes the consumed flag. That
                    // holds only when the listener is installed directly, because
                    // TouchListenerWrapper returns false itself.
                    return function.call(callback, functionContext, concatArgs(extraArgs, new Object[]{this, holder, view, event})).toBoolean();
                }
            };

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeBytes(null, (ViewConfiguration.getDoubleTapTimeout() >> 16) + 127, null, "")
                    .intern(), e);
        }
        return null;
    }

    /**
     * Sets a view's touch listener
     */
    public final Object setOnTouchListener(List<Object> args)
    {
        View view = getArg(args, 0, View.class);
        TouchListenerHolder.Listener touchListener = getArg(args, 1, TouchListenerHolder.Listener.class);
        // Same flag rule as setOnClickListener; the wrapped form also copies each MotionEvent
        // before posting it.
        if (hasTrueArg(args, 2))
        {
            ViewListenerUtils.setOnTouchListener(view, touchListener);
            return null;
        }

        ViewListenerUtils.setOnTouchListener(view, new TouchListenerWrapper(touchListener));
        return null;
    }

    /**
     * Gets a view's touch listener
     */
    public static View.OnTouchListener getOnTouchListener(List<Object> args)
    {
        View view = getArg(args, 0, View.class);
        return ViewListenerUtils.getOnTouchListener(view);
    }

    public final Object createPreparedListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            return new PreparedListenerHolder.Listener()
            {
                @Override
                public final void onPrepared(PreparedListenerHolder holder, MediaPlayer player)
                {
                    function.call(callback, functionContext, concatArgs(extraArgs, new Object[]{this, holder, player}));
                }
            };

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeText("", 1 - (ViewConfiguration.getTouchSlop() >> 8)).intern(), e);
        }
        return null;
    }

    public final Object createErrorListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            return new ErrorListenerHolder.Listener()
            {
                @Override
                public final boolean onError(ErrorListenerHolder holder, MediaPlayer player, int what, int extra)
                {
                    // what and extra are boxed as Integer so they fit the argument list, and the
                    // function's boolean result is returned to the caller of onError.
                    return function.call(callback, functionContext,
                            concatArgs(extraArgs, new Object[]{this, holder, player, Integer.valueOf(what), Integer.valueOf(extra)})).toBoolean();
                }
            };

        }
        catch (Exception e)
        {
            String name = functionContext.getName();
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            ErrorLogger.log(name, decodeText("", zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1).intern(), e);
        }
        return null;
    }

    public final Object createCompletionListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            return new CompletionListenerHolder.Listener()
            {
                @Override
                public final void onCompletion(CompletionListenerHolder holder, MediaPlayer player)
                {
                    function.call(callback, functionContext, concatArgs(extraArgs, new Object[]{this, holder, player}));
                }
            };

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeText("", (ViewConfiguration.getPressedStateDuration() >> 16) + 1).intern(), e);
        }
        return null;
    }

    public final Object createSeekListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            return new SeekListenerHolder.Listener()
            {
                @Override
                public final void onSeekComplete(SeekListenerHolder holder, MediaPlayer player)
                {
                    function.call(callback, functionContext, concatArgs(extraArgs, new Object[]{this, holder, player}));
                }
            };

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeBytes(null, 127 - (ViewConfiguration.getMinimumFlingVelocity() >> 16), null, "")
                    .intern(), e);
        }
        return null;
    }

    /**
     * View state listener
     */
    public final Object createStateListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            // Read with hasTrueArg, so the flag is false when fewer than three arguments are
            // given.
            final boolean direct = hasTrueArg(args, 2);
            return new StateListener(this, extraArgs, direct, function, callback, functionContext);

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeBytes(null, 127 - (KeyEvent.getMaxKeyCode() >> 16), null, "")
                    .intern(), e);
        }
        return null;
    }

    /**
     * View attach-state listener
     */
    public final Object createAttachStateListener(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            // Argument 0 runs on attach and argument 1 on detach; the flag at argument 3 applies
            // to both.
            final BridgeFunction attachFunction = getArg(args, 0, BridgeFunction.class);
            final BridgeFunction detachFunction = getArg(args, 1, BridgeFunction.class);
            final List extraArgs = getListArg(args, 2);
            final boolean direct = hasTrueArg(args, 3);
            return new AttachStateListener(this, attachFunction, detachFunction, extraArgs, direct, callback, functionContext);

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeBytes(null, android.os.Process.getGidForName("") + 128, null, "")
                    .intern(), e);
        }
        return null;
    }

    /**
     * Installs the player's seek-complete listener; the third argument chooses direct or wrapped
     * as in the other set methods.
     */
    public final Object setPlayerListener(List<Object> args)
    {
        MediaPlayer player = getArg(args, 0, MediaPlayer.class);
        SeekListenerHolder.Listener onSeekListener = getArg(args, 1, SeekListenerHolder.Listener.class);
        if (hasTrueArg(args, 2))
        {
            ViewListenerUtils.setOnSeekCompleteListener(player, onSeekListener);
            return null;
        }

        ViewListenerUtils.setOnSeekCompleteListener(player, new SeekListenerWrapper(onSeekListener));
        return null;
    }

    public final Object setPreparedListener(List<Object> args)
    {
        MediaPlayer player = getArg(args, 0, MediaPlayer.class);
        PreparedListenerHolder.Listener onPreparedListener = getArg(args, 1, PreparedListenerHolder.Listener.class);
        // A true flag installs the listener unchanged; otherwise PreparedListenerWrapper posts
        // each prepared event as a task.
        if (hasTrueArg(args, 2))
        {
            ViewListenerUtils.setOnPreparedListener(player, onPreparedListener);
            return null;
        }
        else
        {
            ViewListenerUtils.setOnPreparedListener(player, new PreparedListenerWrapper(onPreparedListener));
            return null;
        }
    }

    public final Object setErrorListener(List<Object> args)
    {
        MediaPlayer player = getArg(args, 0, MediaPlayer.class);
        ErrorListenerHolder.Listener onErrorListener = getArg(args, 1, ErrorListenerHolder.Listener.class);
        // When wrapped, the player's caller gets false from ErrorListenerWrapper instead of the
        // listener's own result.
        if (hasTrueArg(args, 2))
        {
            ViewListenerUtils.setOnErrorListener(player, onErrorListener);
            return null;
        }
        ViewListenerUtils.setOnErrorListener(player, new ErrorListenerWrapper(onErrorListener));
        return null;
    }

    public final Object setCompletionListener(List<Object> args)
    {
        MediaPlayer player = getArg(args, 0, MediaPlayer.class);
        CompletionListenerHolder.Listener onCompletionListener = getArg(args, 1, CompletionListenerHolder.Listener.class);
        // Same direct-or-wrapped choice as the other set methods, using CompletionListenerWrapper.
        if (hasTrueArg(args, 2))
        {
            ViewListenerUtils.setOnCompletionListener(player, onCompletionListener);
            return null;
        }

        ViewListenerUtils.setOnCompletionListener(player, new CompletionListenerWrapper(onCompletionListener));
        return null;
    }

    /**
     * The value of the ValueHolder argument; null when there is no holder
     */
    public static Object getBridgeValue(List<Object> args)
    {
        ValueHolder holder = getArg(args, 0, ValueHolder.class);
        if (holder == null)
        {
            return null;
        }
        return holder.getValue();
    }

    /**
     * Creates a broadcast receiver
     */
    public final Object createReceiver(
            final FunctionContext functionContext,
            List<Object> args,
            final FunctionCallback callback)
    {
        try
        {
            final BridgeFunction function = getArg(args, 0, BridgeFunction.class);
            final List extraArgs = getListArg(args, 1);
            // The flag decides whether onReceive calls the function itself or posts a
            // BroadcastTask.
            final boolean direct = hasTrueArg(args, 2);
            return new BroadcastReceiverBridge(this, direct, function, callback, functionContext, extraArgs);

        }
        catch (Exception e)
        {
            ErrorLogger.log(functionContext.getName(), decodeBytes(null, 127 - (ViewConfiguration.getKeyRepeatTimeout() >> 16), null, "")
                    .intern(), e);
        }
        return null;
    }

    /**
     * Wraps the object of the given class in a bridge proxy; the name defaults to the class's simple name
     */
    public final Object addJavascriptInterface(final FunctionContext functionContext, List<Object> args)
    {
        Class type = getArg(args, 0, Class.class);
        Object target = getArg(args, 1, Object.class);
        boolean isCore = false;
        String name = null;
        if (args.size() > 2)
        {
            // Unboxed directly, so argument 2 must be a Boolean whenever three or more arguments
            // are given.
            isCore = getArg(args, 2, Boolean.class).booleanValue();
        }
        if (args.size() > 3)
        {
            name = getArg(args, 3, String.class);
        }
        else
        {
            // The simple-name default applies only with three or fewer arguments; for example,
            // [Foo.class, obj, true] gives isCore true and name "Foo".
            name = type.getSimpleName();
        }

        // The proxy receives this factory, the chosen name, the isCore flag and the context, and
        // JavaBridgeUtils.wrap combines it with the type and target.
        return JavaBridgeUtils.wrap(type, target, new JavaObjectBridgeProxy(this, name, isCore, functionContext));
    }

    public static boolean isJavaObject(List<Object> args) {
        return JavaBridgeUtils.isWrapped(getArg(args, 0, Object.class));
    }

    public static WebViewHelper createScrollHelper(List<Object> args)
    {
        WebView webView = getArg(args, 0, WebView.class);
        // The sign of the scroll friction only chooses the decodeText offset: 1 when positive, 0
        // when zero, -1 when negative.
        float scrollFriction = ViewConfiguration.getScrollFriction();
        float threshold = 0.0F;

        return WebViewHelper.create(webView,
                decodeText("", scrollFriction > threshold ? 1 : scrollFriction == threshold ? 0 : -1).intern());

    }

    public static Object pauseWebView(List<Object> args)
    {
        // The helper at argument 0 is used without a null check, so it must be present;
        // resumeWebView follows the same rule.
        WebViewHelper helper = getArg(args, 0, WebViewHelper.class);
        helper.pause();
        return null;
    }

    public static Object resumeWebView(List<Object> args)
    {
        WebViewHelper helper = getArg(args, 0, WebViewHelper.class);
        helper.resume();
        return null;
    }

    public static WebViewClient getWebViewClient(List<Object> args)
    {
        WebView webView = getArg(args, 0, WebView.class);
        return WebViewClientUtils.getWebViewClient(webView);
    }

    public static WebChromeClient getWebChromeClient(List<Object> args)
    {
        WebView webView = getArg(args, 0, WebView.class);
        return WebViewClientUtils.getWebChromeClient(webView);
    }

    private static boolean hasTrueArg(List<Object> args, int index)
    {
        // False when the index is past the end, so optional flags default to false; for example,
        // args of size 2 with index 2 give false without reading anything.
        return args.size() > index && getArg(args, index, Boolean.class).booleanValue();
    }

    private static List<Object> copyArgs(List<Object> args, Object... values)
    {
        // Values come first and the args list follows. For example, values {listener, view} with
        // args [x] give [listener, view, x], and null args give just [listener, view].
        List list = new ArrayList(Arrays.asList(values));
        if (args != null)
        {
            list.addAll(args);
        }
        return list;
    }

    // values first, then extraArgs
    static List concatArgs(List extraArgs, Object[] values)
    {
        // Package-visible entry point used by the listener and receiver classes of this package to
        // build their argument lists.
        return copyArgs(extraArgs, values);
    }

    /**
     * The first four chars of the prepared array act as key material. Each later char is XORed
     * with one of them, chosen by index mod 4, and with step times cipherKey truncated to 16 bits.
     * The result drops those four chars.
     */
    private static String decodeText(String text, int offset)
    {
        char[] chars = text != null ? text.toCharArray() : null;
        String result;
        // CipherState keeps its index and step in static fields, so the lock keeps concurrent
        // decodes from sharing loop state.
        synchronized (CipherState.lock)
        {
            char[] decoded = CipherState.prepare(cipherKey, chars, offset);
            CipherState.index = 4;
            while (CipherState.index < decoded.length)
            {
                // The step starts at 0 for the first char after the key material, so that char is
                // XORed only with its key char and not with the key product.
                CipherState.step = CipherState.index - 4;
                decoded[CipherState.index] = (char) (decoded[CipherState.index] ^ decoded[CipherState.index % 4] ^ CipherState.step * cipherKey);
                CipherState.index++;
            }
            result = new String(decoded, 4, decoded.length - 4);
        }
        return result;
    }

    /**
     * Chooses the source by useBytes, then useChars, and otherwise uses codes. Each path walks its
     * source from the end backward, looks up the table entry at that value plus offset for bytes
     * or minus offset for chars and codes, and subtracts charShift.
     */
    private static String decodeBytes(int[] codes, int offset, String text, String encodedText)
    {
        try
        {
            byte[] bytes = encodedText != null ? encodedText.getBytes("") : null;
            char[] chars = text != null ? text.toCharArray() : null;
            String result;
            // The index and length are static fields of ByteDecoderState, so this lock keeps
            // concurrent decodes apart.
            synchronized (ByteDecoderState.lock)
            {
                char[] table = charTable;
                int shift = charShift;
                if (useBytes)
                {
                    char[] decoded = new char[ByteDecoderState.length = bytes.length];
                    ByteDecoderState.index = 0;
                    while (ByteDecoderState.index < ByteDecoderState.length)
                    {
                        decoded[ByteDecoderState.index] = (char) (table[bytes[ByteDecoderState.length - 1 - ByteDecoderState.index] + offset] - shift);
                        ByteDecoderState.index++;
                    }
                    return new String(decoded);
                }
                if (useChars)
                {
                    char[] decoded = new char[ByteDecoderState.length = chars.length];
                    ByteDecoderState.index = 0;
                    while (ByteDecoderState.index < ByteDecoderState.length)
                    {
                        decoded[ByteDecoderState.index] = (char) (table[chars[ByteDecoderState.length - 1 - ByteDecoderState.index] - offset] - shift);
                        ByteDecoderState.index++;
                    }
                    return new String(decoded);
                }
                char[] decoded = new char[ByteDecoderState.length = codes.length];
                ByteDecoderState.index = 0;
                while (ByteDecoderState.index < ByteDecoderState.length)
                {
                    decoded[ByteDecoderState.index] = (char) (table[codes[ByteDecoderState.length - 1 - ByteDecoderState.index] - offset] - shift);
                    ByteDecoderState.index++;
                }
                result = new String(decoded);
            }
            return result;
        }
        catch (Throwable e)
        {
            // Lets a checked exception from getBytes leave this method unchanged even though
            // decodeBytes declares none.
            throw rethrow(e);
        }
    }

    // rethrows a checked exception without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so no cast happens at run time. The
        // RuntimeException return type lets callers write throw rethrow(e), so the compiler sees
        // the call site as ending.
        throw (T) thrown;
    }
}
