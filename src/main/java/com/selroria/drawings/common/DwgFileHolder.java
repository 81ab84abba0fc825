package com.selroria.drawings.common;

public class DwgFileHolder {
	/**
	 * One list entry: display text, a checked flag (1 or 0) and an integer id.
	 */
	public static class DwgFileEntry {
		public String text;
		public int checked;
		public int id;
	   
	}

}
