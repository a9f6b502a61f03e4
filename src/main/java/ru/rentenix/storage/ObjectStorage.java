/*
 * Keeps the app's state in private files in internal storage, one file per name constant: whole
 * objects are written with Java serialization and the avatar is written as a PNG. Each save opens
 * its file with openFileOutput in private mode, which replaces the old contents, and hands the
 * stream to saveData. Each load wraps openFileInput in an ObjectInputStream and hands it to
 * loadData, which reads one object and closes the stream. Errors are printed and swallowed, so
 * loaders return null, or an empty list for list data, instead of throwing. clearAllData deletes
 * every file the class writes.
 */
package ru.rentenix.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.GlobalConfig;
import ru.rentenix.model.InAppMessage;
import ru.rentenix.model.Order;
import ru.rentenix.model.Passenger;
import ru.rentenix.model.RecentAddresses;
import ru.rentenix.model.RegionConfig;
import ru.rentenix.model.Taxistation;

public class ObjectStorage {
	/**
	 * File names under the application's private files directory; each save and load pair uses the
	 * same name, and clearAllData deletes all of them.
	 */
	public static final String AVATAR = "avatar";
	public static final String ORDERS = "orders";
	public static final String ACTIVE_ORDERS = "active_orders";
	public static final String CURRENT_ORDER = "current_order";
	public static final String RECENT = "recent_address";
	public static final String FAVOURITE = "favourite";
	public static final String GLOBAL_CONFIG = "global_config";
	public static final String REGION_CONFIG = "region_config";
	private static final String TAXISTATION = "taxistation";

	protected Bitmap avatar;
	protected static ObjectStorage instance;
	private ObjectStorage(){
	}

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ObjectStorage getInstance(){
		if (instance == null)
			instance = new ObjectStorage();
		return instance;
	}

	/**
	 * A null bitmap deletes the stored avatar instead of writing anything, so a later
	 * getPassengerAvatar returns null.
	 */
	public void savePassengerAvatar(Bitmap bitmap){
		if (bitmap == null){
			RentenixApplication.getInstance().deleteFile(AVATAR);
			return;
		}
		FileOutputStream fos = null;
		try {
			fos = RentenixApplication.getInstance().openFileOutput(AVATAR, Context.MODE_PRIVATE);
			// PNG is lossless, so Android ignores the quality argument of 100 here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			// Forces the written bytes to the device before the stream is closed in finally.
			fos.getFD().sync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Returns the decoded bitmap, or null when no file exists or reading fails; decodeStream
	 * itself also returns null for bytes it cannot decode. The finally block closes the stream
	 * even after the return inside try.
	 */
	public Bitmap getPassengerAvatar() {
		FileInputStream fis = null;
		try {
			fis = RentenixApplication.getInstance().openFileInput(AVATAR);
			return BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			// absolutely legal case when no saved file
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * If opening the file fails, ois stays null and the finally still calls loadData. readObject
	 * on null then throws, loadData catches it and returns null, and the result becomes an empty
	 * mutable list. Returning from finally also drops any exception.
	 */
	public List<Order> loadOrders(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(ORDERS));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			List<Order> result = (List<Order>) loadData(ois);
			if (result == null)
				result = new ArrayList<>();
			return result;
		}
	}
	/**
	 * Same flow as loadOrders, but it reads the ACTIVE_ORDERS file, so the two order lists are
	 * stored and restored independently.
	 */
	public List<Order> loadActiveOrders(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(ACTIVE_ORDERS));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			List<Order> result = (List<Order>) loadData(ois);
			if (result == null)
				result = new ArrayList<>();
			return result;
		}
	}
	/**
	 * Reads exactly one object and closes the stream in every case. Any failure, including a null
	 * stream or a class that cannot be found, gives null. Callers do the cast themselves.
	 */
	private Object loadData(ObjectInputStream ois){
		Object result = null;
		try {
			result = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Of the checked exceptions, only openFileOutput's FileNotFoundException can reach this
	 * method, because saveData catches everything it throws itself.
	 */
	public void saveOrders(List<Order> orders){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(ORDERS, Context.MODE_PRIVATE);
			saveData(fos, orders);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	public void saveActiveOrders(List<Order> orders){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(ACTIVE_ORDERS, Context.MODE_PRIVATE);
			saveData(fos, orders);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the ObjectOutputStream also closes the underlying FileOutputStream, so callers need
	 * not close fos after this call.
	 */
	private void saveData(FileOutputStream fos, Object data){
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * A null argument writes nothing, so the previously saved file stays as it was.
	 */
	public void saveRecentAddresses(RecentAddresses recentAddresses){
		try {
			if (recentAddresses != null){
				FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(RECENT, Context.MODE_PRIVATE);
				saveData(fos, recentAddresses);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the order loaders, a missing file is caught here before loadData is reached, and the
	 * result stays null.
	 */
	public RecentAddresses loadRecentAddresses(){
		RecentAddresses result = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(RECENT));
			result = (RecentAddresses) loadData(ois);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

    public void saveTaxistation(List<Taxistation> data){
		try {
			if (data != null){
				FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(TAXISTATION, Context.MODE_PRIVATE);
				saveData(fos, data);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both failure paths return Collections.emptyList(), which is immutable, unlike the ArrayList
	 * returned by the order and favourite loaders.
	 */
	public List<Taxistation> loadTaxistations(){
		List<Taxistation> result;
		try {
			ObjectInputStream ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(TAXISTATION));
			result = (List<Taxistation>) loadData(ois);
			if (result == null)
				result = Collections.emptyList();
		} catch (Exception e) {
			e.printStackTrace();
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Reads the object directly rather than through loadData. Any failure, including a missing
	 * file, falls through to a new mutable empty list.
	 */
	public List<FavouriteAddress> loadFavouriteAddresses() {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(FAVOURITE));
			return (List<FavouriteAddress>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null){
				try { ois.close(); } catch (Exception e){e.printStackTrace();}
			}
		}
		return new ArrayList<>();
	}

	/**
	 * The list must not be null, because isEmpty is called on it first. An empty list is written
	 * only when force is true. A non-forced save of an empty list keeps the previous file, so
	 * loadFavouriteAddresses still returns the old entries.
	 */
	public void saveFavouriteAddresses(List<FavouriteAddress> favouriteAddresses, boolean force){
		if (favouriteAddresses.isEmpty() && !force)
			return;
		ObjectOutputStream oos = null;
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(FAVOURITE, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(favouriteAddresses);
			fos.getFD().sync();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null){
				try { oos.close(); } catch (Exception e){e.printStackTrace();}
			}
		}
	}

	public void saveGlobalConfig(GlobalConfig globalConfig){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(GLOBAL_CONFIG, Context.MODE_PRIVATE);
			saveData(fos, globalConfig);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no config was saved or the file cannot be read. Callers must handle that.
	 */
	public GlobalConfig loadGlobalConfig(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(GLOBAL_CONFIG));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return (GlobalConfig) loadData(ois);
		}
	}
	public void saveRegionConfig(RegionConfig regionConfig){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(REGION_CONFIG, Context.MODE_PRIVATE);
			saveData(fos, regionConfig);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public RegionConfig loadRegionConfig(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(REGION_CONFIG));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return (RegionConfig) loadData(ois);
		}
	}

	/**
	 * These names are instance fields rather than static ones; this does not matter because only
	 * one instance exists.
	 */
	private final String IMPORTANT_MESSAGE = "important_message";
	private final String UNIMPORTANT_MESSAGE = "unimportant_message";
	public void saveImportantMessage(InAppMessage message){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(IMPORTANT_MESSAGE, Context.MODE_PRIVATE);
			saveData(fos, message);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null once clearImportantMessage has deleted the file.
	 */
	public InAppMessage loadImportantMessage(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(IMPORTANT_MESSAGE));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return (InAppMessage) loadData(ois);
		}
	}
	public void clearImportantMessage(){
		RentenixApplication.getInstance().deleteFile(IMPORTANT_MESSAGE);
	}

	/**
	 * Uses its own file, so saving or clearing one message slot leaves the other untouched.
	 */
	public void saveUnImportantMessage(InAppMessage message){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(UNIMPORTANT_MESSAGE, Context.MODE_PRIVATE);
			saveData(fos, message);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public InAppMessage loadUnImportantMessage(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(UNIMPORTANT_MESSAGE));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return (InAppMessage) loadData(ois);
		}
	}
	public void clearUnImportantMessage(){
		RentenixApplication.getInstance().deleteFile(UNIMPORTANT_MESSAGE);
	}

	/**
	 * Each call overwrites the single current-order file. clearCurrentOrder removes it, after
	 * which loadCurrentOrder returns null.
	 */
	public void saveCurrentOrder(Order order){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(CURRENT_ORDER, Context.MODE_PRIVATE);
			saveData(fos, order);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public Order loadCurrentOrder(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(CURRENT_ORDER));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return (Order) loadData(ois);
		}
	}
	public void clearCurrentOrder() {
		RentenixApplication.getInstance().deleteFile(CURRENT_ORDER);
	}

	private static final String PASSENGER = "passenger";
	public void savePassenger(Passenger passenger){
		try {
			FileOutputStream fos = RentenixApplication.getInstance().openFileOutput(PASSENGER, Context.MODE_PRIVATE);
			saveData(fos, passenger);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no passenger was saved or the stored object cannot be read.
	 */
	public Passenger loadPassenger(){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(RentenixApplication.getInstance().openFileInput(PASSENGER));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return (Passenger) loadData(ois);
		}
	}

	/**
	 * Context.deleteFile returns false rather than throwing when a file does not exist, so this
	 * can be called whatever has been stored. The two message files are removed through their own
	 * clear methods.
	 */
	public void clearAllData(){
		RentenixApplication.getInstance().deleteFile(AVATAR);
		RentenixApplication.getInstance().deleteFile(ORDERS);
		RentenixApplication.getInstance().deleteFile(ACTIVE_ORDERS);
		RentenixApplication.getInstance().deleteFile(CURRENT_ORDER);
		RentenixApplication.getInstance().deleteFile(PASSENGER);
		RentenixApplication.getInstance().deleteFile(RECENT);
		RentenixApplication.getInstance().deleteFile(FAVOURITE);
		RentenixApplication.getInstance().deleteFile(GLOBAL_CONFIG);
		RentenixApplication.getInstance().deleteFile(REGION_CONFIG);
		RentenixApplication.getInstance().deleteFile(TAXISTATION);
		clearUnImportantMessage();
		clearImportantMessage();
	}
}
