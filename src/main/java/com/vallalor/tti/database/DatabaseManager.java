/*
 * Runs SQL queries and writes on one background worker thread and delivers each outcome to a
 * ResultCallback through a shared static Handler. The public query, insert, update and delete
 * methods wrap their arguments in a DbRequest, submit a DbTask tagged with an operation code and
 * return at once. A DbTask holds the manager's lock while it opens the database into the shared
 * field, does its work, closes the connection, clears the field and posts a DbResult.
 * getDominantTable instead runs on the caller's thread and blocks under the same lock until it has
 * its answer.
 */
package com.vallalor.tti.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseManager extends DatabaseHelper {

    /**
     * Shared by the tasks and getDominantTable, and only touched while holding the manager's lock;
     * tasks set it back to null when they finish.
     */
    private SQLiteDatabase database;

    /**
     * A single worker thread, so submitted requests run one after another in submit order and
     * never overlap.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Deletes rows matching the raw whereClause, or every row in the table when it is null; the
     * callback later gets null rows with status 0, or 1 if an exception was caught.
     */
    public void delete(String table, String whereClause, ResultCallback callback) {
        DbRequest request = new DbRequest(table, whereClause);

        executor.submit(new DbTask((byte) 4, request, callback));
    }

    /**
     * Runs a raw SELECT; the callback gets rows from readAll, null rows with status 0 when nothing
     * matched, or null rows with status 1 on any exception.
     */
    public void query(String query, ResultCallback callback) {

        DbRequest request = new DbRequest(query);
        executor.submit(new DbTask((byte) 0, request, callback));

    }

    /**
     * Counts each measurement table's rows for the project and returns the table with the most, or
     * null when every count is zero. The strict greater-than keeps the earlier table on a tie:
     * with LaserLevel 2, Moisture 5 and HeadPhones 5, LaserLevel is taken first, Moisture replaces
     * it (5 > 2), and HeadPhones does not (5 is not > 5), giving Moisture.
     */
    public synchronized String getDominantTable(int projectId) {

        String[] tables = {"LaserLevel", "Moisture", "LaserPointer", "HeadPhones", "Distance", "Scope", "Thermo"};

        String dominantTable = null;
        int maxCount = 0;

        // Holds the manager's lock, as every task does, so no task on the worker thread closes or
        // clears the shared database field during the counts.
        database = this.getReadableDatabase();

        for (String table : tables) {
            // COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) need no empty
            // check.
            Cursor cursor = database.rawQuery("select COUNT(*) from " + table + " where projectId='" + projectId + "'", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);

            if (count > maxCount) {
                maxCount = count;
                dominantTable = table;
            }

            cursor.close();
        }

        return dominantTable;

    }

    /**
     * Inserts one row with insertOrThrow, so a constraint failure, such as a projectId missing
     * from Projects while foreign keys are on, reaches the catch and reports status 1.
     */
    public void insert(String table, ContentValues values, ResultCallback callback) {
        DbRequest request = new DbRequest(table, values);
        executor.submit(new DbTask((byte) 1, request, callback));
    }

    /**
     * Passes the clause as raw SQL with no arguments; a null clause updates every row of the
     * table.
     */
    public void update(String table, String whereClause, ContentValues values, ResultCallback callback) {
        DbRequest request = new DbRequest(table, whereClause, values);
        executor.submit(new DbTask((byte) 2, request, callback));
    }

    public DatabaseManager(Context context, String name, int version, String[] schemaStatements) {
        super(context, name, version, schemaStatements);
    }

    /**
     * Carries one operation's arguments to the worker thread; each constructor sets only the
     * fields its operation reads and leaves the rest null, which the tasks treat as absent.
     */
    public class DbRequest {

        private String table;
        private String whereClause;
        private String[] whereArgs;
        private ContentValues values;
        private ArrayList<ContentValues> valuesList;
        private String query;
        private String keyColumn;

        public ContentValues getValues() {
            return values;
        }

        public ArrayList<ContentValues> getValuesList() {
            return valuesList;
        }

        public String[] getWhereArgs() {
            return whereArgs;
        }

        public String getQuery() {
            return query;
        }

        public String getTable() {
            return table;
        }

        public String getWhereClause() {
            return whereClause;
        }

        public String getKeyColumn() {
            return keyColumn;
        }

        public DbRequest(String table, ContentValues values) {
            this.table = table;
            this.values = values;
        }

        public DbRequest(String query) {
            this.query = query;
        }

        public DbRequest(String table, String whereClause) {
            this.table = table;
            this.whereClause = whereClause;
        }

        public DbRequest(String table, String whereClause, ContentValues values) {
            this.table = table;
            this.whereClause = whereClause;
            this.values = values;
        }
    }

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that initializes
     * this class, and callbacks run there rather than on the worker. The what codes 0 (query), 1
     * (insert, update) and 2 (delete) are handled alike, and a null callback is simply skipped.
     */
    private static final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                    DbResult result = (DbResult) msg.obj;
                    if (result.getCallback() != null) {
                        result.getCallback().onResult(result.getRows(), result.getStatus());
                    }
                    break;


            }
        }
    };

    private class DbTask implements Runnable {

        private final DbRequest request;

        private final ResultCallback callback;

        // 0 query, 1 insert, 2 update, 3 replace, 4 delete
        private byte type = -1;

        public DbTask(byte type, DbRequest request, ResultCallback callback) {
            this.type = type;
            this.request = request;
            this.callback = callback;
        }

        /**
         * Holding the manager's lock for the whole operation stops getDominantTable from reading
         * or replacing the shared database field mid-task. A type outside 0 to 4 matches no case
         * and posts no message, so its callback never fires.
         */
        @Override
        public void run() {
            synchronized (DatabaseManager.this) {
                switch (type) {
                    case 0:
                        query();
                        return;
                    case 1:
                        insert();
                        return;
                    case 2:
                        update();
                        return;
                    case 3:
                        replace();
                        return;
                    case 4:
                        delete();
                        return;
                }
            }
        }

        private void query() {
            // Starts as null so the finally block can tell whether rawQuery produced a cursor.
            Cursor cursor = null;
            Message msg = new Message();
            msg.what = 0;
            try {
                database = DatabaseManager.this.getReadableDatabase();
                cursor = database.rawQuery(request.getQuery(), null);

                // An empty result gives null rows with status 0, the same as readAll's null for
                // zero rows, so callers must null-check rows even on success.
                if (cursor == null || cursor.getCount() == 0) {
                    msg.obj = new DbResult(null, (byte) 0, callback);
                } else {
                    ArrayList<ContentValues> values = DatabaseManager.this.readAll(cursor);
                    msg.obj = new DbResult(values, (byte) 0, callback);
                }

            } catch (SQLException e) {
                // Both handlers report the same status 1 with null rows; the SQLException case is
                // not told apart from other failures.
                msg.obj = new DbResult(null, (byte) 1, callback);
            } catch (Exception e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } finally {
                // The connection is closed after every task, and the next task reopens it through
                // the helper. It is null when opening it threw.
                if (database != null) {
                    database.close();
                }
                if(cursor != null) {
                    cursor.close();
                }
                database = null;
                // Posted from finally, so a result reaches the Handler whether the query succeeded
                // or threw.
                resultHandler.sendMessage(msg);
            }
        }

        private void replace() {
            Message msg = new Message();
            msg.what = 1;
            try {
                database = DatabaseManager.this.getWritableDatabase();
                database.beginTransaction();
                int size = request.getValuesList().size();
                for (int i = 0; i < size; i++) {
                    ContentValues values = request.getValuesList().get(i);
                    database.replace(request.getTable(), null, values);
                }
                msg.obj = new DbResult(null, (byte) 0, callback);
            } catch (SQLException e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } catch (Exception e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } finally {
                if (database != null) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();
                }
                database = null;
                resultHandler.sendMessage(msg);
            }
        }

        private void update() {
            Message msg = new Message();
            msg.what = 1;
            try {
                database = DatabaseManager.this.getWritableDatabase();
                // The transaction opened here is ended in the finally block.
                database.beginTransaction();
                // Null whereArgs means the clause must carry its values inline.
                database.update(request.getTable(), request.getValues(), request.getWhereClause(), null);
                msg.obj = new DbResult(null, (byte) 0, callback);
            } catch (SQLException e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } catch (Exception e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } finally {
                if (database != null) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();
                }
                database = null;
                resultHandler.sendMessage(msg);
            }
        }

        private void insert() {
            Message msg = new Message();
            msg.what = 1;
            try {
                database = DatabaseManager.this.getWritableDatabase();
                database.beginTransaction();

                if (request.getValuesList() == null) {
                    // insertOrThrow raises an exception on failure instead of returning -1, which
                    // turns the failure into status 1.
                    database.insertOrThrow(request.getTable(), null, request.getValues());
                } else {
                    int size = request.getValuesList().size();
                    for (int i = 0; i < size; i++) {
                        ContentValues values = request.getValuesList().get(i);
                        database.insert(request.getTable(), null, values);
                    }
                }

                msg.obj = new DbResult(null, (byte) 0, callback);
            } catch (SQLException e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } catch (Exception e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } finally {
                if (database != null) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();
                }
                database = null;
                resultHandler.sendMessage(msg);
            }
        }

        private void delete() {
            Message msg = new Message();
            msg.what = 2;
            try {
                database = DatabaseManager.this.getWritableDatabase();
                database.beginTransaction();
                if (request.getWhereArgs() != null) {
                    String placeHolders = new String(new char[request.getWhereArgs().length - 1]).replace("\0", "?,") + "?";
                    String sql = request.getKeyColumn() + " IN (" + placeHolders + ")";
                    database.delete(request.getTable(), sql, request.getWhereArgs());
                }
                else if (request.getWhereClause() != null){
                    // Raw clause with no bound arguments.
                    database.delete(request.getTable(), request.getWhereClause(), null);
                }
                else {
                    // A null clause deletes every row of the table; deleting from Projects this
                    // way also cascades through the foreign keys to every measurement table.
                    database.delete(request.getTable(), null, null);
                }
                msg.obj = new DbResult(null, (byte) 0, callback);
            } catch (SQLException e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } catch (Exception e) {
                msg.obj = new DbResult(null, (byte) 1, callback);
            } finally {
                if (database != null) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();
                }
                database = null;
                resultHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Immutable bundle carried from the worker to resultHandler in Message.obj; status 0 means the
     * operation finished without an exception and 1 means one was caught.
     */
    private class DbResult {

        private final ArrayList<ContentValues> rows;
        private final byte status;
        private final ResultCallback callback;

        public DbResult(ArrayList<ContentValues> rows, byte status, ResultCallback callback) {
            this.rows = rows;
            this.status = status;
            this.callback = callback;
        }

        public ResultCallback getCallback() {
            return callback;
        }

        public ArrayList<ContentValues> getRows() {
            return rows;
        }

        public byte getStatus() {
            return status;
        }
    }
}
