/*
 * Keeps a two-way mapping between entity names and integer codes in two Hashtables; getCode
 * returns -1 for an unknown name and getName returns null for an unknown code.
 */
package com.cydara.cueme.workbench.xmlentity;

import java.util.Hashtable;

class EntityMap {
	Hashtable codeByName = new Hashtable();
	Hashtable nameByCode = new Hashtable();
	
	public void add(String name, int value) {
		codeByName.put(name, new Integer(value));
		nameByCode.put(new Integer(value), name);
	}
	
	public String getName(int code) {
		return (String)nameByCode.get(new Integer(code));
	}
	
	public int getCode(String name) {
		Object val = codeByName.get(name);
		return (val == null) ? -1 : ((Integer)val).intValue();
	}

}
