/*
 * Opens the local payment-history SQLite database through ORMLite. On first open it creates the
 * tables for PaymentForm, UserInput and ServiceProperty. When the stored version is older than the
 * declared one, it drops and recreates all three tables. Callers get DAOs from the three getters,
 * each created on first request against this helper's connection source and then reused. A change
 * to an entity's columns therefore needs a bump of the version constant, or the old table layout
 * stays in place.
 */
package ru.privevik.pay.forms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "payment_history.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which discards every stored row of
	 * all three tables; e.g. a database at 140 is emptied when opened at 141.
	 */
	private static final int DATABASE_VERSION = 141;
	private Dao<PaymentForm, Integer> paymentFormDAO;
	private Dao<UserInput, Integer> userInputDao;
	private Dao<ServiceProperty, Integer> servicePropertiesDao;
	
	public DatabaseHelper (Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource) {
		try {
			// createTable issues a plain CREATE TABLE, so this relies on running only on a fresh
			// database or right after the drops in onUpgrade.
			TableUtils.createTable(connectionSource, PaymentForm.class);
			TableUtils.createTable(connectionSource, UserInput.class);
			TableUtils.createTable(connectionSource, ServiceProperty.class);
		} catch (SQLException e) {
			// Thrown on, so the database version is not recorded and the next open tries again.
			Log.e(DatabaseHelper.class.getName(), "Unable to create databases", e);
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
			// The true flag ignores drop errors, so a table absent from an older schema does not
			// stop the upgrade; oldVer and newVer are only logged, so every upgrade is a full
			// wipe.
			TableUtils.dropTable(connectionSource, PaymentForm.class, true);
			TableUtils.dropTable(connectionSource, UserInput.class, true);
			TableUtils.dropTable(connectionSource, ServiceProperty.class, true);
			onCreate(sqliteDatabase, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Unable to upgrade database from version " + oldVer + " to new " + newVer, e);
			// Thrown on, so the upgrade is rolled back and tried again on the next open.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the PaymentForm DAO on first call and returns the cached one afterwards; a
	 * SQLException from createDao reaches the caller and leaves the field null, so the next call
	 * tries again.
	 */
	public Dao<PaymentForm, Integer> getPaymentFormDAO() throws SQLException {
		if(paymentFormDAO == null) {
			paymentFormDAO = DaoManager.createDao(getConnectionSource(), PaymentForm.class);
		}
        
		return paymentFormDAO;
    }
	
	public Dao<UserInput, Integer> getUserInputDao() throws SQLException {
		if(userInputDao == null) {
			userInputDao = DaoManager.createDao(getConnectionSource(), UserInput.class);
		}
		return userInputDao;
	}
	
	public Dao<ServiceProperty, Integer> getServicePropertiesDao() throws SQLException{
		if(servicePropertiesDao == null) {
			servicePropertiesDao = DaoManager.createDao(getConnectionSource(), ServiceProperty.class);
		}
		return servicePropertiesDao;
	}
	
}
