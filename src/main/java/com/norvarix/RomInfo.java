/*
 * Holds a single public field for a ROM's full name.
 */
package com.norvarix;

public class RomInfo 
{
	public String fullname;
}
