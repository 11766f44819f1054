/*
 * Creates the SDK's SQLite schema through the greenDAO DaoMaster helper and migrates existing
 * databases between schema versions. onUpgrade runs each migration step from 31 to 40 in order,
 * advancing a local schema counter, so every step above the stored version runs exactly once and
 * in sequence. Most steps either drop and recreate whole tables, which discards their rows, or add
 * columns and backfill them with UPDATE statements. onDowngrade reverses only the user id copy
 * from schema 38 and passes older cases to the inherited handler.
 */
package co.midalor.sdk.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.internal.dao.AppDataKeyDao;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.dao.GiftDao;
import co.midalor.sdk.internal.dao.GiftRequestDao;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.dao.LeaderboardViewDao;
import co.midalor.sdk.internal.dao.ScoreDao;
import co.midalor.sdk.internal.dao.UserApplicationDao;
import co.midalor.sdk.internal.dao.UserDao;
import co.midalor.util.logger.RaveLog;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class DbOpenHelper extends DaoMaster.OpenHelper {

    private static final String TAG = "DbOpenHelper";
    /**
     * Kept from the constructor; no method shown here reads it.
     */
    private Context context;

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table creation is left to the inherited helper.
        super.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Add changes as they are needed.  Make sure you use oldVersion properly or you
        // will upgrade too far.
        int fromSchema = oldVersion;

        RaveLog.d(TAG, "Upgrading from Schema " + oldVersion + " to " + newVersion);

        // Each check is a separate if rather than else-if so migrations chain; newVersion is only
        // logged and does not stop the chain before 40.
        if (fromSchema < 31) {
            migrateTo31(db, fromSchema);
            fromSchema = 31;
        }

        if (fromSchema < 32) {
            migrateTo32(db, fromSchema);
            fromSchema = 32;
        }

        if (fromSchema < 33) {
            migrateTo33(db, fromSchema);
            fromSchema = 33;
        }

        if (fromSchema < 34) {
            migrateTo34(db, fromSchema);
            fromSchema = 34;
        }

        if (fromSchema < 35) {
            migrateTo35(db, fromSchema);
            fromSchema = 35;
        }

        if (fromSchema < 36) {
            migrateTo36(db, fromSchema);
            fromSchema = 36;
        }

        if (fromSchema < 37) {
            migrateTo37(db, fromSchema);
            fromSchema = 37;
        }

        if (fromSchema < 38) {
            migrateTo38(db, fromSchema);
            fromSchema = 38;
        }

        if (fromSchema < 39) {
            migrateTo39(db, fromSchema);
            fromSchema = 39;
        }

        // As the final step, this one does not advance the counter.
        if (fromSchema < 40) {
            migrateTo40(db, fromSchema);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        int fromSchema = oldVersion;

        RaveLog.d(TAG, "Downgrading from Schema " + oldVersion + " to " + newVersion);

        // Only versions above 37 undo the GOOGLE_UID copy, by copying it back into GPLUS_UID; the
        // added column itself stays.
        if (fromSchema > 37) {
            migrateTo37(db, fromSchema);
        }

        // Tests oldVersion rather than fromSchema, so a downgrade from above 37 is handled
        // entirely by the step above.
        if (oldVersion <= 37) {
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }

    private void migrateTo31(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 31");
        UserApplicationDao.createTable(db, true);
    }

    private void migrateTo32(SQLiteDatabase db, int fromSchema) {

        RaveLog.d(TAG, "Upgrading to Schema 32");

        // The three tables are rebuilt empty; dropping with ifExists tolerates tables that are
        // absent, and creating with IF NOT EXISTS tolerates ones that remain.
        ScoreDao.dropTable(db, true);
        LeaderboardViewDao.dropTable(db, true);
        LeaderboardDao.dropTable(db, true);
        LeaderboardDao.createTable(db, true);
        LeaderboardViewDao.createTable(db, true);
        ScoreDao.createTable(db, true);
    }

    private void migrateTo33(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 33");
        GiftDao.dropTable(db, true);
        GiftRequestDao.dropTable(db, true);
        GiftRequestDao.createTable(db, true);
        GiftDao.createTable(db, true);
    }

    private void migrateTo34(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 34");
        // SQLite requires a default when adding a NOT NULL column, so every existing leaderboard
        // row gets 0.
        SQLiteInstrumentation.execSQL(db, "ALTER TABLE LEADERBOARD ADD " + LeaderboardDao.Properties.IsAsc.columnName + " INTEGER NOT NULL DEFAULT 0");
    }
    
    private void migrateTo35(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 35");

        // Rebuilds the user table empty; the schema 36 step repeats the same rebuild.
        UserDao.dropTable(db, true);
        UserDao.createTable(db, true);
    }

    private void migrateTo36(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 36");

        UserDao.dropTable(db, true);
        UserDao.createTable(db, true);
    }

    private void migrateTo37(SQLiteDatabase db, int fromSchema) {
        // Shared by upgrade and downgrade: a source below 37 means an upgrade, and anything else
        // means the downgrade path.
        if (fromSchema < 37) {
            RaveLog.d(TAG, "Upgrading to Schema 37");
            AppDataKeyDao.createTable(db, true);
        } else {
            RaveLog.d(TAG, "Downgrading to Schema 37");
            SQLiteInstrumentation.execSQL(db, "UPDATE USER SET GPLUS_UID = GOOGLE_UID");
        }
    }

    /*
    Add Google_uid
     */
    private void migrateTo38(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 38");
        // Adds the new column and then seeds it from GPLUS_UID, so existing users keep their id
        // under both names.
        SQLiteInstrumentation.execSQL(db, "ALTER TABLE USER ADD GOOGLE_UID TEXT");
        SQLiteInstrumentation.execSQL(db, "UPDATE USER SET GOOGLE_UID = GPLUS_UID");
    }

    private void migrateTo39(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 39");
        SQLiteInstrumentation.execSQL(db, "ALTER TABLE LEADERBOARD ADD HIGH_SCORE_TIMESTAMP INTEGER");
        // strftime('%s') gives seconds since the Unix epoch; multiplying by 1000 stores
        // milliseconds, so every existing row gets the migration time.
        SQLiteInstrumentation.execSQL(db, "UPDATE LEADERBOARD SET HIGH_SCORE_TIMESTAMP = strftime('%s', 'now') * 1000");
    }

    private void migrateTo40(SQLiteDatabase db, int fromSchema) {
        RaveLog.d(TAG, "Upgrading to Schema 40");
        SQLiteInstrumentation.execSQL(db, "ALTER TABLE LEADERBOARD ADD VERSION INTEGER");
        SQLiteInstrumentation.execSQL(db, "UPDATE LEADERBOARD SET VERSION = 1");

        SQLiteInstrumentation.execSQL(db, "ALTER TABLE LEADERBOARD ADD LATEST_VERSION INTEGER");
        SQLiteInstrumentation.execSQL(db, "UPDATE LEADERBOARD SET LATEST_VERSION = 1");

        // Column names come from the DAO's Properties, so they match what
        // LeaderboardViewDao.createTable would create; existing view rows get version 1, the same
        // as the leaderboard rows above.
        SQLiteInstrumentation.execSQL(db, "ALTER TABLE " + LeaderboardViewDao.TABLENAME + " ADD " + LeaderboardViewDao.Properties.QVersion.columnName + " INTEGER");
        SQLiteInstrumentation.execSQL(db, "UPDATE " + LeaderboardViewDao.TABLENAME + " SET " + LeaderboardViewDao.Properties.QVersion.columnName + " = 1");

        SQLiteInstrumentation.execSQL(db, "ALTER TABLE " + LeaderboardViewDao.TABLENAME + " ADD " + LeaderboardViewDao.Properties.LatestVersion.columnName + " INTEGER");
        SQLiteInstrumentation.execSQL(db, "UPDATE " + LeaderboardViewDao.TABLENAME + " SET " + LeaderboardViewDao.Properties.LatestVersion.columnName + " = 1");
    }
}
