/*
 * Holds one bound tag and maps it to a row of the device table in one SQLite database shared by
 * the whole process. open must run before any other database call, because findAll, updateAll,
 * saveOrUpdate and delete all use the static db handle that open sets. Objects read by findAll
 * carry their row id, which saveOrUpdate and delete use to find the row again. A new object has id
 * 0 until it is first inserted, and the in-range flag lives only in memory.
 */
package com.baichuang.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One bound tag, stored in the app's database.
 */
public class DeviceListBean {

    private static final String TABLE = "device";
    /**
     * findAll reads the cursor by position, so index 12 is type and 13 is tagName; reordering this
     * array changes what every index means.
     */
    private static final String[] COLUMNS = {"id", "phone", "devSn", "devAddress", "unque", "eq", "eqdate",
            "locationTime", "lat", "lon", "locationName", "china", "type", "tagName"};
    /**
     * Shared by all instances and replaced by every call to open.
     */
    private static SQLiteDatabase db;

    private long id;
    private String phone;
    private String devSn;
    private String devAddress;
    private String unque;
    private String eq;
    private String eqdate;
    private String locationTime = "";
    private double lat;
    private double lon;
    private String locationName;
    private boolean china;
    private int type;
    private String tagName;
    // Set by the BLE scan while the tag is in range; not stored.
    private boolean around;

    public DeviceListBean() {
    }

    public DeviceListBean(String phone, String devSn, String devAddress, String unque, String tagName, int type) {
        this.phone = phone;
        this.devSn = devSn;
        this.devAddress = devAddress;
        this.unque = unque;
        this.tagName = tagName;
        this.type = type;
    }

    public static void open(Context context) {
        // A second open closes the old handle first, so only one handle stays open.
        if (db != null) {
            db.close();
        }
        // The table is created the first time the file is opened. Its columns must stay in step
        // with COLUMNS and values().
        db = new SQLiteOpenHelper(context, "devices.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, devSn TEXT,"
                        + " devAddress TEXT, unque TEXT, eq TEXT, eqdate TEXT, locationTime TEXT, lat REAL, lon REAL,"
                        + " locationName TEXT, china INTEGER, type INTEGER, tagName TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static List<DeviceListBean> findAll() {
        List<DeviceListBean> list = new ArrayList<>();
        // Rows come back ordered by id, so the list keeps insertion order. try-with-resources
        // closes the cursor even when reading fails.
        try (Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                DeviceListBean bean = new DeviceListBean(c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(13), c.getInt(12));
                bean.id = c.getLong(0);
                bean.eq = c.getString(5);
                bean.eqdate = c.getString(6);
                bean.locationTime = c.getString(7);
                bean.lat = c.getDouble(8);
                bean.lon = c.getDouble(9);
                bean.locationName = c.getString(10);
                // china is stored as an integer, and any nonzero value reads back as true.
                bean.china = c.getInt(11) != 0;
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * Covers every column except id, so an update never changes a row's key and an insert lets
     * SQLite choose it.
     */
    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("phone", phone);
        values.put("devSn", devSn);
        values.put("devAddress", devAddress);
        values.put("unque", unque);
        values.put("eq", eq);
        values.put("eqdate", eqdate);
        values.put("locationTime", locationTime);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("locationName", locationName);
        values.put("china", china);
        values.put("type", type);
        values.put("tagName", tagName);
        return values;
    }

    /** Writes this tag's values to the stored rows that match the where clause and its arguments. */
    public int updateAll(String... conditions) {
        // The first argument is the where clause and the rest fill its ? placeholders; for
        // example, updateAll("devSn = ?", "A1") updates every row with that serial. A call with no
        // arguments throws ArrayIndexOutOfBoundsException.
        return db.update(TABLE, values(), conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length));
    }

    public void saveOrUpdate() {
        // id 0 means the tag was never stored. An update that matches no row, for example after a
        // delete, also falls back to an insert, and the object takes the new id.
        if (id == 0 || db.update(TABLE, values(), "id = ?", new String[]{String.valueOf(id)}) == 0) {
            id = db.insert(TABLE, null, values());
        }
    }

    public void saveOrUpdateAsync() {
        // Runs on a new thread and returns at once, so the caller gets no signal when the write
        // has finished.
        new Thread(this::saveOrUpdate).start();
    }

    public void delete() {
        // Matches by id only, so an object that was never saved (id 0) deletes nothing.
        db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public String getPhone() {
        return phone;
    }

    public String getDevSn() {
        return devSn;
    }

    public String getDevAddress() {
        return devAddress;
    }

    public String getUnque() {
        return unque;
    }

    public String getEq() {
        return eq;
    }

    public void setEq(String eq) {
        this.eq = eq;
    }

    public String getEqdate() {
        return eqdate;
    }

    public void setEqdate(String eqdate) {
        this.eqdate = eqdate;
    }

    public String getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(String locationTime) {
        this.locationTime = locationTime;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public boolean getChina() {
        return china;
    }

    public void setChina(boolean china) {
        this.china = china;
    }

    public int getType() {
        return type;
    }

    public String getTagName() {
        return tagName;
    }

    public boolean isAround() {
        return around;
    }

    public void setAround(boolean around) {
        this.around = around;
    }
}
