/*
 * Runs a plain SQLite query on the table behind a greenDAO entity DAO and returns a Cursor instead
 * of entity objects, sending the query through the New Relic SQLite instrumentation wrapper.
 */
package co.midalor.sdk.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import de.greenrobot.dao.AbstractDao;

public class CursorDaoWrapper<T> {
    private AbstractDao<T, ?> mEntity;

    public CursorDaoWrapper(AbstractDao<T, ?> mEntity) {
        this.mEntity = mEntity;
    }

    /**
     * Arguments pass in order as the columns, selection, selection arguments, group-by, having and
     * order-by of a SQLiteDatabase query, so null columns returns every column; the caller must
     * close the Cursor.
     */
    public Cursor getCursor(String[] aColumns, String aSelection, String[] aSelectionArgs, String aGroupBy, String aHaving, String aOrderBy) {
        SQLiteDatabase database = mEntity.getDatabase();
        String tableName = mEntity.getTablename();
        return SQLiteInstrumentation.query(database, tableName, aColumns, aSelection, aSelectionArgs, aGroupBy, aHaving, aOrderBy);
    }
}
