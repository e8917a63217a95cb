/*
 * Keeps an ordered list of grammar names without duplicates, on top of the VoiceEvent fields.
 */
package com.cydara.mmi.voice.events;

import java.util.Vector;

public class GrammarList extends VoiceEvent 
{
	
	private Vector<String> grammars=new Vector<String>();

	
	public Vector<String> getGrammars() 
	{
		// Returns the live Vector, so changes made through it skip the duplicate check in
		// addGrammar.
		return grammars;
	}

	public boolean addGrammar(String grammar)
	{
		if(!grammars.contains(grammar))
			grammars.addElement(grammar);

		return true;
	}

	public boolean removeGrammar(String name)
	{
		boolean found=false;

		if(grammars.contains(name))
		{
			grammars.removeElement(name);
			found=true;
		}
		return found;
	}
	
	
	public void removeAllGrammars()
	{
		grammars.removeAllElements();
	}
	
	public int getGrammarCount()
	{
		return grammars.size();
	}
	
}
