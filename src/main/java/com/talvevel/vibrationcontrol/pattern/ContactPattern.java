/*
 * Binds a vibration pattern to one phone contact, identified by the contact id. The contact's
 * numbers are kept in a persisted field, while the Contact itself is transient. onLoad rebuilds
 * the Contact from the id and fills the numbers only if none were saved. onSave refreshes the
 * numbers when contact access is permitted. insertOrUpdate and update build a new instance rather
 * than changing an existing one.
 */
package com.talvevel.vibrationcontrol.pattern;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.Permissions;
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil;

import java.util.Set;

@Deprecated
public class ContactPattern implements EntityPattern {

	@Deprecated
	public static ContactPattern insertOrUpdate(Option<ContactPattern> cp, Contact contact, Pattern pattern) {
		// When an entry already exists, the passed contact is ignored: the old contact and numbers
		// are kept with the new pattern.
		return cp.nonEmpty() ? update(cp.get(), pattern) : new ContactPattern(contact, pattern);
	}
	
	@Deprecated
	public static ContactPattern update(ContactPattern cp, Pattern pattern) {
		ContactPattern result = new ContactPattern(cp.contact, pattern);
		result.numbers = cp.numbers;
		return result;
	}
	private final String id;
	private final Uri ringtone;
	private final Pattern pattern;
	private static final long serialVersionUID = 20120810L;
	private final Long cooldown;
	
	/**
	 * Used for persistence
	 */
	Set<String> numbers;
	
	transient Contact contact;
	
	public ContactPattern(Contact contact, Pattern pattern) {
		this.id = contact.getId();
		this.contact = contact;
		// This constructor sets both ringtone and cooldown to null.
		this.ringtone = null;
		this.pattern = pattern;
		this.cooldown = null;
	}

	@Override
	public boolean equals(Object o) {
		
		boolean result = false;
		
		if (o instanceof ContactPattern) {
			ContactPattern p = (ContactPattern) o;
			if (p.getId() == null)
				result = getId() == null;
			else
				result = p.getId().equals(getId());
		}
		
		return result;
	}
	
	@Override
	public String getTitle() {
		// Uses the contact's name, falling back to the saved numbers joined by flattenNumbers. The
		// contact must already be set, either by the constructor or by onLoad.
		return Option.of(contact.getName())
				.getOrElse(Contact.flattenNumbers(numbers));
	}

	@Override
	public Drawable getIcon(Context context) {
		return MaterialIconUtil.gray(GoogleMaterial.Icon.gmd_person, context);
	}

	public Contact getContact() {
		return contact;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public Pattern getPattern() {
		return pattern;
	}
	
	public Set<String> getNumbers() {
		// Filled from the contact on the first call and reused afterwards, even if the contact's
		// numbers change.
		if (numbers == null && contact != null)
			numbers = contact.getNumbers();
		return numbers;
	}
	
	@Override
	public int hashCode() {
		return getId() != null ? getId().hashCode() : 0;
	}
	
	@Override
	public void onLoad(Context context) {
		
		if (pattern != null)
			pattern.onLoad(context);
		
		contact = new Contact(context, id);
		
		if (numbers == null)
			this.numbers = contact.getNumbers();
		
	}

	@Override
	public void onSave(Context context) {
		if (pattern != null)
			pattern.onSave(context);
		
		// Without permission, the previously saved numbers are kept and are not replaced by the
		// contact's possibly null result.
		if (Permissions.hasPermission(new Settings(context), Manifest.permission.READ_CONTACTS)) 
			numbers = contact.getNumbers();
	}
	
	@Override
	public String toString() {
		return getTitle();
	}
	
}
