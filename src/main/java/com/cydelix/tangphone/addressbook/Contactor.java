/*
 * Plain holder for one contact: phone and email maps keyed by type names, display name, sort key
 * and company; the constructor creates both maps empty so rows can be added at once.
 */
package com.cydelix.tangphone.addressbook;

import java.util.HashMap;
import java.util.Map;

public class Contactor
{
	public Map<String, String> phones;
	public Map<String, String>  emails;
	public String contactsName;
	public String contactsNamePinyin;
	public String companyName;
	public void setPinyinKey(String pinyinKey)
	{
		contactsNamePinyin = pinyinKey;
	}
	public String getPinyinKey()
	{
		return contactsNamePinyin;
	}
	public void setContactsName(String contactsName)
	{
		this.contactsName = contactsName;
	}
	public String getContactsName()
	{
		return contactsName;
	}

	 public Contactor()
	 {
		 phones = new HashMap<String, String>();
		 emails = new HashMap<String, String>(); 
	 }

 }
