/*
 * Looks up a phone contact's display name and phone numbers through the contacts content provider,
 * keyed by the contact id. Each value is fetched on first access and then cached, but only when
 * the READ_CONTACTS permission is granted. Without it the getters return null and query again on
 * the next call. flattenNumbers turns a number set into the single string that toString shows.
 */
package com.talvevel.vibrationcontrol.pattern;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.Permissions;

import java.util.HashSet;
import java.util.Set;

/**
 * A phone contact whose name and numbers are loaded lazily
 */
@Deprecated
public class Contact {

	private static final String[] NAME_COLUMNS = new String[] {
		ContactsContract.Contacts.DISPLAY_NAME };
	
	@Deprecated
	public static String flattenNumbers(Set<String> numbers) {

		StringBuilder result = new StringBuilder();
		// Each number gets a ", " prefix, and the first two characters are removed afterwards:
		// {"1","2"} gives ", 1, 2", then "1, 2". Null or empty input yields an empty string.
		if (numbers != null && numbers.size() > 0) {
			for (String s: numbers)
				result.append(", ").append(s);
			result.delete(0, 2);
		}
		
		return result.toString();
	}

	Context context;
	String id;
	String name;
	Set<String> numbers;
	
	public Contact(Context context, String id) {
		this.context = context;
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		if (name == null) {
			setName();
		}
			
		return name;
	}
	
	public Set<String> getNumbers() {
		if (numbers == null) {
			setNumbers();
		}
		
		return numbers;
	}
	
	private void setName() {
		if (Permissions.hasPermission(new Settings(context), Manifest.permission.READ_CONTACTS)) {
			Cursor cursor = query(NAME_COLUMNS);
			if (cursor != null) {
				// Only the first matching row is read; with no row the name stays null and is
				// queried again on a later call.
				if (cursor.moveToFirst()) {
					this.name = cursor.getString(cursor.getColumnIndex(NAME_COLUMNS[0]));
				}
				
				cursor.close();
			}
		}
	}
	
	private void setNumbers() {
		if (Permissions.hasPermission(new Settings(context), Manifest.permission.READ_CONTACTS)) {
			// The set is created before the query, so a null cursor still caches an empty set.
			numbers = new HashSet<String>();
			Cursor cursor = query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			if (cursor != null) {
				int colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
				
				while (cursor.moveToNext()) {
					String number = cursor.getString(colIndex);
					numbers.add(number);
				}
				
				cursor.close();
			}
		}
	}
	
	private Cursor query(String[] columns) {
		return query(ContactsContract.Contacts.CONTENT_URI, columns, ContactsContract.Contacts._ID);
	}
	
	private Cursor query(Uri uri, String[] columns, String idField) {
		ContentResolver resolver = context.getContentResolver();
		// Filters the given table to rows whose idField equals this contact's id, which is passed
		// as a selection argument.
		return resolver.query(uri, columns, idField + "= ?", new String[]{id}, null);
	}
	
	@Override
	public String toString() {
		// Shows only cached values and runs no query: the name, else the joined numbers, else an
		// empty string.
		return name != null ? name : 
			numbers != null ? flattenNumbers(numbers) : "";
	}
}
