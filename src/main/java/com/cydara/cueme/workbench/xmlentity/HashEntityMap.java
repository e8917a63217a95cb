/*
 * Repeats EntityMap's behaviour: add writes both directions, getCode gives -1 for unknown names
 * and getName gives null for unknown codes. The constructor swaps in new empty Hashtables; add and
 * getCode are final, while getName can still be overridden.
 */
package com.cydara.cueme.workbench.xmlentity;

import java.util.Hashtable;

class HashEntityMap extends EntityMap {
	private Hashtable codeByName;
	private Hashtable nameByCode;

	// works on the tables inherited from EntityMap
	HashEntityMap() {
		super.codeByName = new Hashtable();
		super.nameByCode = new Hashtable();
	}
	
	@Override
	public final void add(String name, int value) {
		super.codeByName.put(name, new Integer(value));
		super.nameByCode.put(new Integer(value), name);
	}
	
	@Override
	public String getName(int code) {
		return (String)super.nameByCode.get(new Integer(code));
	}
	
	@Override
	public final int getCode(String name) {
		Object val = super.codeByName.get(name);
		return (val == null) ? -1 : ((Integer)val).intValue();
	}

}
