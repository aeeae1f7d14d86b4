/*
 * ActiveAndroid model for the FavoriteContacts table holding a name, number, contact id and photo
 * string; deleteAll clears the table in one statement.
 */
package com.syberen.smartcall.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

@Table(id = "_id", name = "FavoriteContacts")
public class FavoriteContact extends Model {
	@Column(index = true, name = "name")
	public String name;

	@Column(index = true, name = "number")
	public String number;

	@Column(index = true, name = "contact_id")
	public long contactId;

	@Column(name = "photo")
	public String photo;
	
	/**
	 * ActiveAndroid builds rows through this no-argument constructor.
	 */
	public FavoriteContact() {
		super();				
    }	
	
    public static void deleteAll() {
        new Delete().from(FavoriteContact.class).execute();
    }
}
