package com.selroria.drawings.common;

public class DwgFileHolder {
	/**
	 * One list entry: display text, a count and an integer type code.
	 */
	public static class DwgFileEntry {
		public String text;
		public int count;
		public int type;
	   
	}

}
