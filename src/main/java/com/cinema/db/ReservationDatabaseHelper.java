/*
 * Opens the app's SQLite database through ORMLite and creates five tables: payment forms, user
 * inputs, service properties, reservations and reserved seats. The Android open helper calls
 * onCreate when the database file does not exist yet. It calls onUpgrade when the stored version
 * is older than DATABASE_VERSION; onUpgrade drops every table and then reuses onCreate, so all
 * stored rows are lost on a version change. Each getter builds its DAO from the helper's
 * connection source on first request and keeps it in a field for later calls.
 */
package com.cinema.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.forms.db.ServiceProperty;
import ru.privevik.pay.forms.db.UserInput;

public class ReservationDatabaseHelper extends OrmLiteSqliteOpenHelper {

	//название и версия базы данных
    private static final String DATABASE_NAME = "com.cinema.db";
    /**
     * Raising this number makes the next open run onUpgrade, which empties all five tables.
     */
    private static final int DATABASE_VERSION = 19;

    // DAO for the classes
    private Dao<PaymentForm, Integer> paymentFormDAO;
    private Dao<UserInput, Integer> userInputDao;
    private Dao<ServiceProperty, Integer> servicePropertiesDao;
    private Dao<Reservation, Integer> reservationDAO;
    private Dao<ReservedSeat, Integer> reservedSeatDAO;
    

    // конструктор
    public ReservationDatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    // создание таблиц, если базы данных ещё нет
    @Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Tables are created in this order. A failure is logged and thrown on, so the database
        // version is not recorded and the next open tries again.
        try {
            TableUtils.createTable(connectionSource, PaymentForm.class);
            TableUtils.createTable(connectionSource, UserInput.class);
            TableUtils.createTable(connectionSource, ServiceProperty.class);
            TableUtils.createTable(connectionSource, Reservation.class);
            TableUtils.createTable(connectionSource, ReservedSeat.class);
        }
        catch (SQLException e) {
            Log.e(ReservationDatabaseHelper.class.getName(), "Unable to create databases", e);
            throw new RuntimeException(e);
        }
    }

    // если версия изменилась - таблицы удаляются и создаются заново
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true argument makes dropTable ignore errors, so a table that an older schema
            // never had does not stop the others from being dropped.
            TableUtils.dropTable(connectionSource, PaymentForm.class, true);
            TableUtils.dropTable(connectionSource, UserInput.class, true);
            TableUtils.dropTable(connectionSource, ServiceProperty.class, true);
            TableUtils.dropTable(connectionSource, Reservation.class, true);
            TableUtils.dropTable(connectionSource, ReservedSeat.class, true);
            // Reuses onCreate so both paths build the same schema. Its RuntimeException is not a
            // SQLException, so it passes this catch unchanged.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(ReservationDatabaseHelper.class.getName(), "Unable to upgrade database from version " + oldVersion + " to new " + newVersion, e);
            // Thrown on, so the upgrade is rolled back and tried again on the next open.
            throw new RuntimeException(e);
        }
    }
    

    // геттеры DAO классов
    public Dao<PaymentForm, Integer> getPaymentFormDAO() throws SQLException {
        // The first call builds the DAO from the open helper's connection source; later calls
        // return that same instance.
        if (paymentFormDAO == null) {
            paymentFormDAO = DaoManager.createDao(getConnectionSource(), PaymentForm.class);
        }
        return paymentFormDAO;
    }  
    /**
     * Same lazy pattern as getPaymentFormDAO.
     */
    public Dao<UserInput, Integer> getUserInputDao() throws SQLException {
        if (userInputDao == null) {
            userInputDao = DaoManager.createDao(getConnectionSource(), UserInput.class);
        }
        return userInputDao;
    }
    /**
     * Same lazy pattern as getPaymentFormDAO.
     */
    public Dao<ServiceProperty, Integer> getServicePropertiesDao() throws SQLException {
        if (servicePropertiesDao == null) {
            servicePropertiesDao = DaoManager.createDao(getConnectionSource(), ServiceProperty.class);
        }
        return servicePropertiesDao;
    }   
    /**
     * Same lazy pattern as getPaymentFormDAO.
     */
    public Dao<Reservation, Integer> getReservationDAO() throws SQLException {
        if (reservationDAO == null) {
            reservationDAO = DaoManager.createDao(getConnectionSource(), Reservation.class);
        }
        return reservationDAO;
    }   
    /**
     * Same lazy pattern as getPaymentFormDAO.
     */
    public Dao<ReservedSeat, Integer> getReservedSeatDAO() throws SQLException {
        if (reservedSeatDAO == null) {
            reservedSeatDAO = DaoManager.createDao(getConnectionSource(), ReservedSeat.class);
        }
        return reservedSeatDAO;
    }
    
}
