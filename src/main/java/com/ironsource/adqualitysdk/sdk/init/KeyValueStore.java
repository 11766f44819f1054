package com.ironsource.adqualitysdk.sdk.init;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.media.AudioTrack;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class KeyValueStore {

    private static int seedA;
    private static char[] charTable;
    private static final String[] columns;
    private static int seedB = 1;
    private final StoreHelper helper;
    private final SQLiteDatabase database;

    private static void initCharTable() {
        charTable = new char[]{};
    }

    static {
        initCharTable();
        columns = new String[]{decodeString(new int[]{}, false, "").intern(), decodeString(new int[]{}, false, "").intern()};
        int i = seedA + 97;
        seedB = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
    }

    // Decodes a string from the shared character table.
    private static String decodeString(int[] params, boolean reverse, String mask) {
        byte[] maskBytes;
        try {
            maskBytes = mask != null ? mask.getBytes("") : null;
        } catch (UnsupportedEncodingException e) {
            throw rethrow(e);
        }
        String result;
        synchronized (EncodeState.lock) {
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = charTable;
            char[] chars = new char[length];
            System.arraycopy(table, start, chars, 0, length);
            if (maskBytes != null) {
                char[] decoded = new char[length];
                EncodeState.index = 0;
                char previous = '\0';
                while (EncodeState.index < length) {
                    if (maskBytes[EncodeState.index] == 1) {
                        decoded[EncodeState.index] = (char) ((chars[EncodeState.index] << 1) + 1 - previous);
                    } else {
                        decoded[EncodeState.index] = (char) ((chars[EncodeState.index] << 1) - previous);
                    }
                    previous = decoded[EncodeState.index];
                    EncodeState.index++;
                }
                chars = decoded;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int remaining = length - rotation;
                System.arraycopy(copy, 0, chars, remaining, rotation);
                System.arraycopy(copy, rotation, chars, 0, remaining);
            }
            if (reverse) {
                char[] reversed = new char[length];
                EncodeState.index = 0;
                while (EncodeState.index < length) {
                    reversed[EncodeState.index] = chars[length - EncodeState.index - 1];
                    EncodeState.index++;
                }
                chars = reversed;
            }
            if (shift > 0) {
                EncodeState.index = 0;
                while (EncodeState.index < length) {
                    chars[EncodeState.index] = (char) (chars[EncodeState.index] - params[2]);
                    EncodeState.index++;
                }
            }
            result = new String(chars);
        }
        return result;
    }

    public KeyValueStore(Context context, String name) {
        this.helper = new StoreHelper(context, name);
        this.database = this.helper.getWritableDatabase();
    }

    public final synchronized void put(String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(decodeString(new int[]{}, false, "").intern(), value);
        String whereClause = decodeString(new int[]{}, true, null).intern();
        String[] whereArgs = {key};
        String table = decodeString(new int[]{}, true, "").intern();
        int updated = SQLiteInstrumentation.update(this.database, table, contentValues, whereClause, whereArgs);
        if (updated == 0) {
            int step = seedB + 29;
            seedA = step % 128;
            contentValues.put(decodeString(new int[]{}, false, "").intern(), key);
            SQLiteInstrumentation.replace(this.database, decodeString(new int[]{}, true, "").intern(), null, contentValues);
        }
        int i = seedB + 115;
        seedA = i % 128;
        if (i % 2 != 0) {
            int unused = 37 / 0;
        }
    }

    protected final synchronized String get(String key) {
        Cursor cursor = null;
        try {
            String selection = decodeString(new int[]{}, true, null).intern();
            String[] selectionArgs = {key};
            String table = decodeString(new int[]{}, true, "").intern();
            cursor = SQLiteInstrumentation.query(this.database, table, columns, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int step = seedB + 15;
                seedA = step % 128;
                if (cursor.moveToNext()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(decodeString(new int[]{}, false, "").intern()));
                }
                int i = seedA + 57;
                seedB = i % 128;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final synchronized void remove(String key) {
        int i = seedB + 45;
        seedA = i % 128;
        if (i % 2 != 0) {
            String table = decodeString(new int[]{}, false, "").intern();
            String whereClause = decodeString(new int[]{}, false, "").intern();
            SQLiteInstrumentation.delete(this.database, table, whereClause, new String[]{key});
        } else {
            String table = decodeString(new int[]{}, true, "").intern();
            String whereClause = decodeString(new int[]{}, false, "").intern();
            SQLiteInstrumentation.delete(this.database, table, whereClause, new String[]{key});
        }
        int step = seedB + 11;
        seedA = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }

    public final synchronized HashMap<String, String> getMap(String pattern, int limit) {
        int i = seedA + 61;
        seedB = i % 128;
        Cursor cursor = null;
        try {
            String[] selectionArgs;
            String selection;
            if (i % 2 == 0) {
                selectionArgs = new String[]{pattern.replace('>', '\u0007')};
                selection = decodeString(new int[]{}, false, "").intern();
            } else {
                selectionArgs = new String[]{pattern.replace('*', '%')};
                selection = decodeString(new int[]{}, true, "").intern();
            }
            String limitClause = null;
            if (limit > 0) {
                limitClause = Integer.toString(limit);
                int step = seedA + 63;
                seedB = step % 128;
            }
            String table = decodeString(new int[]{}, true, "").intern();
            cursor = SQLiteInstrumentation.query(this.database, table, columns, selection, selectionArgs, null, null, null, limitClause);
            HashMap<String, String> hashMap = new HashMap<>();
            while (cursor != null) {
                int step = seedA + 9;
                seedB = step % 128;
                if (!cursor.moveToNext()) {
                    break;
                }
                try {
                    int valueIndex = cursor.getColumnIndexOrThrow(decodeString(new int[]{}, false, "").intern());
                    hashMap.put(cursor.getString(cursor.getColumnIndexOrThrow(decodeString(new int[]{}, false, "").intern())), cursor.getString(valueIndex));
                } catch (IllegalArgumentException ignored) {
                    // rows without the expected columns are skipped
                }
            }
            return hashMap;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final synchronized int getInt(String pattern) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = {pattern.replace('*', '%')};
            String table = decodeString(new int[]{}, true, "").intern();
            String[] projection = {decodeString(new int[]{}, false, "").intern()};
            String selection = decodeString(new int[]{}, true, "").intern();
            cursor = SQLiteInstrumentation.query(this.database, table, projection, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int result = cursor.getInt(0);
                int step = seedB + 79;
                seedA = step % 128;
                return result;
            }
            if (cursor != null) {
                int step = seedA + 119;
                seedB = step % 128;
                if (step % 2 == 0) {
                    throw null;
                }
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static final class StoreHelper extends SQLiteOpenHelper {
        private static int stepA = 1;
        private static int stepB;
        private static int offset = 50;
        private static short[] shortTable;
        private static int keyA = 146503443;
        private static int keyB = -922965987;
        private static byte[] byteTable = {};

        public StoreHelper(Context context, String name) {
            super(context, name, null, 1);
        }

        // The SQL statements are decoded at runtime from the static tables.
        @Override
        public final void onCreate(SQLiteDatabase database) {
            int i = stepB + 115;
            stepA = i % 128;
            if (!database.isReadOnly()) {
                int step = stepB + 95;
                stepA = step % 128;
                float minVolume = AudioTrack.getMinVolume();
                int index = -146503443 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
                byte key = (byte) ((KeyEvent.getMaxKeyCode() >> 16) + 96);
                int length = KeyEvent.normalizeMetaState(0) - 51;
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                String sql = buildSql(index, key, length,
                        922966067 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1),
                        (short) (17 - Color.blue(0))).intern();
                SQLiteInstrumentation.execSQL(database, sql);
            }
            int index = -163280638 - Color.rgb(0, 0, 0);
            byte key = (byte) (-117 - KeyEvent.getDeadChar(0, 0));
            int length = -51 - ExpandableListView.getPackedPositionGroup(0L);
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            String sql = buildSql(index, key, length, (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 922966053,
                    (short) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) - 4)).intern();
            SQLiteInstrumentation.execSQL(database, sql);
            int step = stepA + 75;
            stepB = step % 128;
        }

        private static String buildSql(int index, byte key, int length, int firstChar, short delta) {
            String result;
            synchronized (SqlDecodeState.lock) {
                StringBuilder sb = new StringBuilder();
                int base = offset;
                int count = length + base;
                int escaped = 0;
                if (count == -1) {
                    escaped = 1;
                }
                if (escaped != 0) {
                    byte[] bytes = byteTable;
                    if (bytes != null) {
                        count = (byte) (bytes[keyA + index] + base);
                    } else {
                        count = (short) (shortTable[keyA + index] + base);
                    }
                }
                if (count > 0) {
                    SqlDecodeState.pos = index + count - 2 + keyA + escaped;
                    SqlDecodeState.key = key;
                    SqlDecodeState.ch = (char) (firstChar + keyB);
                    sb.append(SqlDecodeState.ch);
                    SqlDecodeState.prev = SqlDecodeState.ch;
                    SqlDecodeState.count = 1;
                    while (SqlDecodeState.count < count) {
                        byte[] bytes = byteTable;
                        if (bytes != null) {
                            byte b = bytes[SqlDecodeState.pos--];
                            SqlDecodeState.ch = (char) (SqlDecodeState.prev + ((byte) (b + delta) ^ SqlDecodeState.key));
                        } else {
                            short s = shortTable[SqlDecodeState.pos--];
                            SqlDecodeState.ch = (char) (SqlDecodeState.prev + ((short) (s + delta) ^ SqlDecodeState.key));
                        }
                        sb.append(SqlDecodeState.ch);
                        SqlDecodeState.prev = SqlDecodeState.ch;
                        SqlDecodeState.count++;
                    }
                }
                result = sb.toString();
            }
            return result;
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            int i = stepA + 13;
            stepB = i % 128;
            if (i % 2 != 0) {
                throw null;
            }
        }
    }
}
