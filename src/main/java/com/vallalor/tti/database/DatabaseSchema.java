/*
 * Declares the SQL that builds a Projects table and seven measurement tables, with each
 * measurement row tied to a project through a projectId foreign key that cascades deletes and
 * updates. The cascades take effect only because DatabaseHelper turns on foreign-key enforcement
 * when a writable connection opens. A database created from these statements already has the
 * accessedTimestamp and length columns that onUpgrade adds to older files, so a fresh install and
 * an upgraded one end up with the same columns.
 */
package com.vallalor.tti.database;

/**
 * DatabaseHelper implements this interface, so the array is visible by its bare name inside the
 * helper and its subclasses.
 */
public interface DatabaseSchema {
    /**
     * Interface fields are implicitly public, static and final, so this one array is shared by
     * every user. LONG columns get NUMERIC affinity under SQLite's type rules, because the name
     * contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB; whole-number timestamps
     * are still stored as integers. AUTOINCREMENT keys are never reused after a row is deleted.
     */
    String[] createStatements = {

                "CREATE TABLE Projects(projectId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "project_name TEXT," +
                        "accessedTimestamp LONG DEFAULT 0," +
                        "timestamp LONG DEFAULT 0" +
                        ");",

                "CREATE TABLE LaserPointer(Laser_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "PulseSlider INTEGER, " +
                        "Pointer INTEGER," +
                        "LevelingTool INTEGER, " +
                        "projectId INTEGER, " +
                        " FOREIGN KEY (projectId) REFERENCES Projects (projectId) ON DELETE CASCADE ON UPDATE CASCADE);",

                "CREATE TABLE LaserLevel(laserlevel_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        " deviationLevel INTEGER, " +
                        "deviceLevel INTEGER, " +
                        "path TEXT," +
                        "projectId INTEGER, " +
                        "timestamp LONG, " +
                        " FOREIGN KEY (projectId) REFERENCES Projects (projectId) ON DELETE CASCADE ON UPDATE CASCADE);",

                "CREATE TABLE HeadPhones(headphones_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "geceived_dB TEXT, " +
                        "wav_file TEXT, " +
                        "length INTEGER DEFAULT 0, " +
                        "projectId INTEGER, " +
                        "timestamp LONG, " +
                        " FOREIGN KEY (projectId) REFERENCES Projects (projectId) ON DELETE CASCADE ON UPDATE CASCADE);",

                "CREATE TABLE Moisture(moisture_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "weather_humidity TEXT, " +
                        "wood_humidity TEXT, " +
                        "wood_name TEXT, " +
                        "path TEXT," +
                        "projectId INTEGER, " +
                        "timestamp LONG, " +
                        " FOREIGN KEY (projectId) REFERENCES Projects (projectId) ON DELETE CASCADE ON UPDATE CASCADE);",

                "CREATE TABLE Scope(scope_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "path TEXT," +
                        "length INTEGER DEFAULT 0, " +
                        "projectId INTEGER, " +
                        "timestamp LONG, " +
                        " FOREIGN KEY (projectId) REFERENCES Projects (projectId) ON DELETE CASCADE ON UPDATE CASCADE);",

                "CREATE TABLE Thermo(thermo_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "temperature TEXT, " +
                        "units TEXT, " +
                        "path TEXT," +
                        "projectId INTEGER, " +
                        "timestamp LONG, " +
                        " FOREIGN KEY (projectId) REFERENCES Projects (projectId) ON DELETE CASCADE ON UPDATE CASCADE);",

                "CREATE TABLE Distance(distance_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "path TEXT," +
                        "projectId INTEGER, " +
                        "value TEXT," +
                        "units TEXT," +
                        "timestamp LONG, " +
                        " FOREIGN KEY (projectId) REFERENCES Projects (projectId) ON DELETE CASCADE ON UPDATE CASCADE);"};


}
