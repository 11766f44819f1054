/*
 * Maps LeaderboardView entities to and from the SQLite table LEADERBOARD_VIEW through the greenDAO
 * AbstractDao base class. The Properties ordinals fix each column's position, and the same order
 * is used by createTable, by the 1-based parameters in bindValues and by the 0-based cursor reads
 * in readEntity. The "_id" column is the key: it is read back by readKey and getKey and, after an
 * insert, is filled from the row id. When a DaoSession is supplied, it is handed to every entity
 * the base class attaches.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LEADERBOARD_VIEW".
*/
public class LeaderboardViewDao extends AbstractDao<LeaderboardView, Long> {

    /**
     * Table name; the schema migrations also use it to alter this table, so it must match the name
     * used in the SQL below.
     */
    public static final String TABLENAME = "LEADERBOARD_VIEW";

    /**
     * Properties of entity LeaderboardView.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal, which must equal the column's position in
         * createTable and its offset in readEntity; only Id is marked as the primary key, and it
         * maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LeaderboardKey = new Property(1, String.class, "leaderboardKey", false, "LEADERBOARD_KEY");
        public final static Property QPage = new Property(2, Integer.class, "qPage", false, "Q_PAGE");
        public final static Property QPageSize = new Property(3, Integer.class, "qPageSize", false, "Q_PAGE_SIZE");
        public final static Property QUserUuid = new Property(4, String.class, "qUserUuid", false, "Q_USER_UUID");
        /**
         * Boolean field kept in an INTEGER column as 1 or 0; see bindValues and readEntity.
         */
        public final static Property QIsFriends = new Property(5, Boolean.class, "qIsFriends", false, "Q_IS_FRIENDS");
        public final static Property QAdjacent = new Property(6, Integer.class, "qAdjacent", false, "Q_ADJACENT");
        public final static Property QScore = new Property(7, Integer.class, "qScore", false, "Q_SCORE");
        /**
         * Column added to existing databases by the schema 40 migration, which fills it with 1.
         */
        public final static Property QVersion = new Property(8, Integer.class, "qVersion", false, "Q_VERSION");
        public final static Property LatestVersion = new Property(9, Integer.class, "latestVersion", false, "LATEST_VERSION");
    };

    /**
     * Stays null when the one-argument constructor is used, so attachEntity then passes null to
     * entities.
     */
    private DaoSession daoSession;


    public LeaderboardViewDao(DaoConfig config) {
        super(config);
    }
    
    public LeaderboardViewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With "IF NOT EXISTS", a repeated call leaves an existing table and its rows untouched
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals, because binding and reading go by
        // position rather than by name.
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + constraint + "\"LEADERBOARD_VIEW\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LEADERBOARD_KEY\" TEXT," + // 1: leaderboardKey
                "\"Q_PAGE\" INTEGER," + // 2: qPage
                "\"Q_PAGE_SIZE\" INTEGER," + // 3: qPageSize
                "\"Q_USER_UUID\" TEXT," + // 4: qUserUuid
                "\"Q_IS_FRIENDS\" INTEGER," + // 5: qIsFriends
                "\"Q_ADJACENT\" INTEGER," + // 6: qAdjacent
                "\"Q_SCORE\" INTEGER," + // 7: qScore
                "\"Q_VERSION\" INTEGER," + // 8: qVersion
                "\"LATEST_VERSION\" INTEGER);"); // 9: latestVersion
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, dropping a table that is absent does not raise an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LEADERBOARD_VIEW\"";
        SQLiteInstrumentation.execSQL(db, sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LeaderboardView entity) {
        // The statement is reused, and null fields below are skipped rather than bound, so
        // clearing keeps the previous entity's values from leaking in; skipped parameters bind as
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameter index is the ordinal plus one, since SQLite parameters start at 1; a null
            // id stays NULL, so SQLite assigns the row id for this INTEGER PRIMARY KEY.
            stmt.bindLong(1, id);
        }
 
        String leaderboardKey = entity.getLeaderboardKey();
        if (leaderboardKey != null) {
            stmt.bindString(2, leaderboardKey);
        }
 
        Integer qPage = entity.getQPage();
        if (qPage != null) {
            stmt.bindLong(3, qPage);
        }
 
        Integer qPageSize = entity.getQPageSize();
        if (qPageSize != null) {
            stmt.bindLong(4, qPageSize);
        }
 
        String qUserUuid = entity.getQUserUuid();
        if (qUserUuid != null) {
            stmt.bindString(5, qUserUuid);
        }
 
        Boolean qIsFriends = entity.getQIsFriends();
        if (qIsFriends != null) {
            // Writes true as 1 and false as 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(6, qIsFriends ? 1L: 0L);
        }
 
        Integer qAdjacent = entity.getQAdjacent();
        if (qAdjacent != null) {
            stmt.bindLong(7, qAdjacent);
        }
 
        Integer qScore = entity.getQScore();
        if (qScore != null) {
            stmt.bindLong(8, qScore);
        }
 
        Integer qVersion = entity.getQVersion();
        if (qVersion != null) {
            stmt.bindLong(9, qVersion);
        }
 
        Integer latestVersion = entity.getLatestVersion();
        if (latestVersion != null) {
            stmt.bindLong(10, latestVersion);
        }
    }

    @Override
    protected void attachEntity(LeaderboardView entity) {
        super.attachEntity(entity);
        // Gives the entity the session so it can use it after loading; the base attach step runs
        // first.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the offset, so a NULL "_id" yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LeaderboardView readEntity(Cursor cursor, int offset) {
        // The offset lets the entity's ten columns start partway through a wider row; with offset
        // 3, id comes from column 3 and latestVersion from column 12. Each NULL column becomes a
        // null field.
        LeaderboardView entity = new LeaderboardView( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // leaderboardKey
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // qPage
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // qPageSize
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // qUserUuid
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // qIsFriends
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // qAdjacent
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // qScore
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // qVersion
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9) // latestVersion
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LeaderboardView entity, int offset) {
        // Refreshes an existing instance in place, overwriting every field, including setting it
        // to null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLeaderboardKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setQPage(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setQPageSize(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setQUserUuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setQIsFriends(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setQAdjacent(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setQScore(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setQVersion(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setLatestVersion(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LeaderboardView entity, long rowId) {
        // Stores the row id SQLite returned, so an entity inserted with a null id holds its new
        // key, for example 7, afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LeaderboardView entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh entities of this type rather than
        // treating them as read-only.
        return true;
    }

}
